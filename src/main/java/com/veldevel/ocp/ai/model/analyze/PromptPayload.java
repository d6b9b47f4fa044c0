package com.veldevel.ocp.ai.model.analyze;

/**
 * What an analysis prompt is built from: its type, the user's query, and the fields marked with
 * {@link PromptAttribute}.
 */
public interface PromptPayload {

    String getPromptType();

    String getQuery();
}
