package il.dorreren;

import android.location.Location;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The device's location test provider, which Robolectric leaves out: a location set on it reaches
 * the provider's listeners as a mock fix, as Android delivers it to other navigators; removing it
 * brings back the provider's last real fix.
 */
@Implements(LocationManager.class)
public class HostLocationManager extends ShadowLocationManager {
    private final Map<String, Location> real = new HashMap<>();

    @Override public void simulateLocation(Location location) {
        if (!location.isMock()) real.put(location.getProvider(), location);
        super.simulateLocation(location);
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        setLastKnownLocation(provider, real.get(provider));
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        Location mock = new Location(location);
        mock.setProvider(provider);
        mock.setMock(true);
        simulateLocation(mock);
    }
}
