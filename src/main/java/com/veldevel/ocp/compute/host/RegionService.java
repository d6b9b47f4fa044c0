/*
 * Finds or creates regions by name and deletes them by id, returning Region models that carry only
 * id and name.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.param.CreateRegionRequest;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.RegionRepository;
import com.veldevel.ocp.core.model.host.Region;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class RegionService {

    @Autowired
    private RegionRepository regionRepository;

    /**
     * The region of that name; it is created first when there is none.
     */
    @Transactional(rollbackFor = Exception.class)
    public Region createRegionIfAbsent(CreateRegionRequest request) {
        // orElseGet runs the creation lambda only when findByName is empty, so an existing region
        // is returned unchanged and no row is written.
        RegionEntity entity = regionRepository.findByName(request.getName()).orElseGet(() -> {
            RegionEntity created = new RegionEntity();
            created.setName(request.getName());
            log.info("Creating region {}", request.getName());
            // The entity returned by save supplies the id given back to the caller.
            return regionRepository.save(created);
        });
        // Only id and name are copied into the model.
        return Region.builder().id(entity.getId()).name(entity.getName()).build();
    }

    /**
     * Deleting a region that does not exist does nothing.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteRegion(Long regionId) {
        regionRepository.deleteById(regionId);
        log.info("Deleted region {}", regionId);
    }
}
