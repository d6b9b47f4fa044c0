package com.veldevel.ocp.core.configurl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldevel.ocp.core.model.ob.RootServer;

import java.util.List;

import lombok.Data;

/**
 * A cluster's rootservice list as the config server keeps it (version 2 of its answer).
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class RootServerInfoV2 {

    @JsonProperty("RsList")
    private List<RootServer> rsList;
}
