/*
 * Supplies a schedule template with one subtask, RanSubtask, registered as a Spring bean under
 * NAME. Its run writes schedule_test_ran = "true" into the task context and returns that context,
 * rollback returns the context unchanged, and cancel does nothing.
 */
package com.veldevel.ocp.service.schedule;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.task.schedule.ScheduleTemplateFactory;

import org.springframework.stereotype.Component;

/**
 * The template that test schedule tasks name: one step that notes it ran.
 */
@Component(TestScheduleTemplate.NAME)
public class TestScheduleTemplate implements ScheduleTemplateFactory {

    public static final String NAME = "TEST_SCHEDULE_TEMPLATE";

    @Override
    public Template getTemplate() {
        // Each call builds a new template named "Test schedule" whose only step is a fresh
        // RanSubtask.
        return new TemplateBuilder().name("Test schedule").andThen(new RanSubtask()).build();
    }

    @Override
    public boolean isSingleton() {
        return false;
    }

    public static class RanSubtask implements Subtask {

        @Override
        public String getName() {
            return "Note the run";
        }

        @Override
        public int getDefaultTimeout() {
            return 60;
        }

        @Override
        public Context run(Context context) {
            // The flag is stored as the text "true", not a boolean, so readers must compare
            // against that string.
            context.put("schedule_test_ran", "true");
            return context;
        }

        @Override
        public Context rollback(Context context) {
            return context;
        }

        @Override
        public void cancel() {}
    }
}
