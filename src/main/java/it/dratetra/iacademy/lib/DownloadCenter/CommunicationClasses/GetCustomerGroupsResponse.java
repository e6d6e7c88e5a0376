/*
 * Response shape holding a status string and the list of customer groups it carries.
 */
package it.dratetra.iacademy.lib.DownloadCenter.CommunicationClasses;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class GetCustomerGroupsResponse {
    public String status;
    public List<CustomerGroup> customergroups;

    public GetCustomerGroupsResponse() {
    }
}
