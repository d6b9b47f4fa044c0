/*
 * Loads every host record and hands per-host alarm fetching to a shared fork-join pool. It returns
 * the context right away, before any host has been queried. The submitted job iterates the hosts
 * with a parallel stream. Because that stream is started from inside a fork-join task, its work
 * runs in the same pool.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.concurrent.ForkJoinPool;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GetAgentAlarmsTask implements Subtask {
    @Override
    public String getName() {
        return "Get all agent alarms";
    }

    @Override
    public int getDefaultTimeout() {
        return 10;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context c) {
        ForkJoinPool forkJoinPool = Beans.agentAlarmForkJoin();
        HostRepository hostRepository = BeanUtils.getBean(HostRepository.class);
        // The full host list is loaded on the calling thread before submission and captured by the
        // lambda, so hosts added afterwards are not included in this pass.
        List<HostEntity> hostEntities = hostRepository.findAll();
        // Fetch alarms asynchronously; the task does not wait for completion
        forkJoinPool.submit(() -> {
            hostEntities.parallelStream().forEach(hostEntity -> {
                // The value returned by the alarm lookup is discarded, so the call matters only
                // for its side effects.
                Beans.hostAgentService().getHostAgentAlarmsByHost(hostEntity.getId());
            });
        });
        // The context goes back unchanged, because no alarm data is written into it.
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return null;
    }
}
