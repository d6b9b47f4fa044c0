package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.param.CreateHostTypeRequest;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostTypeEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostTypeRepository;
import com.veldevel.ocp.core.model.host.HostType;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class HostTypeService {

    @Autowired
    private HostTypeRepository hostTypeRepository;

    /**
     * The host type of that name; it is created first, with the request's description, when
     * there is none. A caller that loses the race to create it gets the row of the winner, so
     * each call runs outside a transaction and sees that row once it is stored.
     */
    public HostType createHostTypeIfAbsent(CreateHostTypeRequest request) {
        HostTypeEntity entity = hostTypeRepository.findByName(request.getName()).orElseGet(() -> {
            HostTypeEntity created = new HostTypeEntity();
            created.setName(request.getName());
            created.setDescription(request.getDescription());
            log.info("Creating host type {}", request.getName());
            try {
                return hostTypeRepository.save(created);
            } catch (DataIntegrityViolationException e) {
                return hostTypeRepository.findByName(request.getName()).orElseThrow(() -> e);
            }
        });
        return HostType.builder().id(entity.getId()).name(entity.getName()).build();
    }
}
