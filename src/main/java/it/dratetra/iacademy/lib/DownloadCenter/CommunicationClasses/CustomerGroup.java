/*
 * Plain data holder pairing a customer group's id with its display name, filled through either
 * constructor.
 */
package it.dratetra.iacademy.lib.DownloadCenter.CommunicationClasses;

@SuppressWarnings("WeakerAccess")
public class CustomerGroup {
    public String id;
    public String name;

    public CustomerGroup() {
    }

    public CustomerGroup(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
