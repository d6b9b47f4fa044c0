package com.veldevel.ocp.common.trace;

import java.util.Map;
import java.util.concurrent.Callable;
import org.slf4j.MDC;

/**
 * Carries the logging context (MDC, which holds the trace id) of the submitting thread into a
 * task run by another thread.
 */
public class TraceDecorator {

    /**
     * The context is taken when decorate is called; the worker thread's own context is restored
     * after the task.
     */
    public <T> Callable<T> decorate(Callable<T> task) {
        Map<String, String> context = MDC.getCopyOfContextMap();
        return () -> {
            Map<String, String> previous = MDC.getCopyOfContextMap();
            setContext(context);
            try {
                return task.call();
            } finally {
                setContext(previous);
            }
        };
    }

    private static void setContext(Map<String, String> context) {
        if (context == null) {
            MDC.clear();
        } else {
            MDC.setContextMap(context);
        }
    }
}
