/*
 * Holds an EC2 instance id and its public IP address; getCloudInstances fills one in for each EC2
 * instance it finds.
 */
package com.wellato.mobilefabric.cloudlogs;

public class CloudInstance {

    private String instanceID;
    private String publicIPAddress;

    public String getInstanceID() {
        return instanceID;
    }

    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
    }

    public String getPublicIPAddress() {
        return publicIPAddress;
    }

    public void setPublicIPAddress(String publicIPAddress) {
        this.publicIPAddress = publicIPAddress;
    }

}
