/*
 * Declares a single callback that hands implementers a list of Thermostat objects.
 */
package com.callanor.harvest;

import com.caltanix.sdk.Thermostat;

import java.util.List;

public interface ThermostatsStructureAssignedListener {
    void onThermostatsStructureAssigned(List<Thermostat> thermostats);
}
