package com.veldevel.ocp.core.thread.decorator;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Carries the locale of the submitting thread into a task run by another thread, so messages keep
 * the caller's language.
 */
public class LocaleDecorator {

    /**
     * The locale is taken when decorate is called; the worker thread's own locale is restored after
     * the task.
     */
    public <T> Callable<T> decorate(Callable<T> task) {
        Locale locale = LocaleContextHolder.getLocale();
        return () -> {
            Locale previous = LocaleContextHolder.getLocale();
            LocaleContextHolder.setLocale(locale);
            try {
                return task.call();
            } finally {
                LocaleContextHolder.setLocale(previous);
            }
        };
    }
}
