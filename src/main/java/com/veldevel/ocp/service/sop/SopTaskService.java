/*
 * Declares the SOP task operations: listing SOP types and a type's default steps, and creating,
 * paging through, reading, updating, starting and deleting tasks.
 */
package com.veldevel.ocp.service.sop;

import com.veldevel.ocp.service.sop.model.SopExecutionDetailVO;
import com.veldevel.ocp.service.sop.model.SopStepConfigVO;
import com.veldevel.ocp.service.sop.model.SopTaskDetailVO;
import com.veldevel.ocp.service.sop.model.SopTaskListItemVO;
import com.veldevel.ocp.service.sop.model.SopTypeVO;
import com.veldevel.ocp.service.sop.param.CreateSopTaskParam;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface SopTaskService {

    List<SopTypeVO> listSopTypes();
    List<SopStepConfigVO> getSopTypeDefaultSteps(String sopType);
    SopTaskDetailVO createSopTask(CreateSopTaskParam param);
    Page<SopTaskListItemVO> listSopTasks(String name, List<String> sopTypes, List<String> statuses, String creator,
            String sort, Pageable pageable);
    SopTaskDetailVO getSopTask(Long id);
    /**
     * Update takes the same parameter type as creation and returns the task detail.
     */
    SopTaskDetailVO updateSopTask(Long id, CreateSopTaskParam param);
    /**
     * Starting returns the detail of an execution, not of the task.
     */
    SopExecutionDetailVO startSopTask(Long id);
    void deleteSopTask(Long id);
}
