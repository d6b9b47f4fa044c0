package com.veldevel.ocp.service.util;

/**
 * Addresses of hosts inside a VPC, as the SOCKS proxy in front of the VPCs resolves them.
 */
public class VirtualAddressUtils {

    /**
     * The address of the IP inside the named VPC: the IP with the VPC name as its domain.
     */
    public static String getVirtualAddress(String vpcName, String ip) {
        return ip + "." + vpcName;
    }
}
