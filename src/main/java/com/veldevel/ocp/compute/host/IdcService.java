/*
 * Looks up IDCs by name and maps them to Idc models holding id, name and region name. It also
 * creates an IDC under an existing region and deletes IDCs by id, each inside a transaction that
 * rolls back on any exception. Every mapping goes through toIdc, which reads the IDC's region, so
 * the region association is touched whenever an IDC is returned.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.param.CreateIdcRequest;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.IdcRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.RegionRepository;
import com.veldevel.ocp.core.model.host.Idc;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class IdcService {

    @Autowired
    private IdcRepository idcRepository;

    @Autowired
    private RegionRepository regionRepository;

    /**
     * Returns an empty Optional when no IDC has the name; nullSafeGetIdc builds its failing
     * variant on this.
     */
    public Optional<Idc> getIdcByName(String name) {
        return idcRepository.findByName(name).map(IdcService::toIdc);
    }

    /**
     * The NotFoundException carries COMMON_NOT_FOUND with "Idc" and the requested name as
     * arguments.
     */
    public Idc nullSafeGetIdc(String name) {
        return getIdcByName(name).orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class,
                ErrorCodes.COMMON_NOT_FOUND, "Idc", name));
    }

    /**
     * The region must exist.
     */
    @Transactional(rollbackFor = Exception.class)
    public Idc createIdc(CreateIdcRequest request) {
        // The region is resolved before any IDC entity is built, so a missing region id fails with
        // NotFoundException and nothing is saved.
        RegionEntity region = regionRepository.findById(request.getRegionId())
                .orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class,
                        ErrorCodes.COMMON_NOT_FOUND, "Region", request.getRegionId()));
        IdcEntity entity = new IdcEntity();
        entity.setName(request.getName());
        entity.setDescription(request.getDescription());
        // The region entity itself is attached, not just its id, so toIdc can read the region name
        // without another query.
        entity.setRegion(region);
        IdcEntity saved = idcRepository.save(entity);
        log.info("Created idc {} in region {}", saved.getName(), region.getName());
        // The returned model takes its id from the saved entity, which is the one the repository
        // handed back.
        return toIdc(saved);
    }

    /**
     * Deleting an IDC that does not exist does nothing.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteIdc(Long idcId) {
        idcRepository.deleteById(idcId);
        log.info("Deleted idc {}", idcId);
    }

    /**
     * Copies only id, name and region name; the description is stored but not returned.
     */
    private static Idc toIdc(IdcEntity entity) {
        return Idc.builder()
                .id(entity.getId())
                .name(entity.getName())
                .regionName(entity.getRegion().getName())
                .build();
    }
}
