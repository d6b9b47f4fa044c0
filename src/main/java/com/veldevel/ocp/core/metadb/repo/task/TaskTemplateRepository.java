/*
 * Spring Data repository of task templates, looked up by name one at a time or in a batch.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.metadb.repo.task.model.TaskTemplateEntity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TaskTemplateRepository extends JpaRepository<TaskTemplateEntity, Long> {

    /**
     * Empty Optional when no template has the name; the name column is unique.
     */
    Optional<TaskTemplateEntity> findByName(String name);

    List<TaskTemplateEntity> findByNameIn(Collection<String> names);
}
