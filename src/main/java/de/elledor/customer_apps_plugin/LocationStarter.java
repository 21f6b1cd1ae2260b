/*
 * Location controls the plugin hands to its PluginImpl handler through setLocationStarter.
 */
package de.elledor.customer_apps_plugin;

interface LocationStarter {

    void setUpLocationStream();

    void startMonitoringLocationUpdates(boolean aggressive);

    void stopMonitoringLocationUpdates();

    void reduceLocationListener();

    boolean gpsServiceEnabled();
}
