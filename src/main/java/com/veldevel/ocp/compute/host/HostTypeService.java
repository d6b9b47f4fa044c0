package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.param.CreateHostTypeRequest;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostTypeEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostTypeRepository;
import com.veldevel.ocp.core.model.host.HostType;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class HostTypeService {

    @Autowired
    private HostTypeRepository hostTypeRepository;

    /**
     * The host type of that name; it is created first, with the request's description, when
     * there is none.
     */
    @Transactional(rollbackFor = Exception.class)
    public HostType createHostTypeIfAbsent(CreateHostTypeRequest request) {
        HostTypeEntity entity = hostTypeRepository.findByName(request.getName()).orElseGet(() -> {
            HostTypeEntity created = new HostTypeEntity();
            created.setName(request.getName());
            created.setDescription(request.getDescription());
            log.info("Creating host type {}", request.getName());
            return hostTypeRepository.save(created);
        });
        return HostType.builder().id(entity.getId()).name(entity.getName()).build();
    }
}
