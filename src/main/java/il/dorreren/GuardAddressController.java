/*
 * Turns typed text into map places for a step-by-step city, street and house picker, and into a
 * routable destination for a free-text address, using the Yandex MapKit suggest and search
 * services and, for addresses only, a GuardPlatformGeocoder lookup as a last resort. Each public
 * entry point starts with begin(), which bumps generation and cancels whatever was in flight, then
 * runs a chain of asynchronous requests whose callbacks pass through deliverRequest so that only
 * the newest request of the newest operation can change state. Outcomes land in the status,
 * results, addressResults, resolvedItem and destination fields, and state changes are announced
 * through Listener.changed(), after which the caller reads them through the accessors. Streets can
 * be queried only for a resolved city, and houses only for a resolved city plus a resolved street
 * lying in it.
 */
package il.dorreren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.yandex.mapkit.GeoObject;
import com.yandex.mapkit.GeoObjectCollection;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.search.Address;
import com.yandex.mapkit.search.Precision;
import com.yandex.mapkit.search.Response;
import com.yandex.mapkit.search.SearchFactory;
import com.yandex.mapkit.search.SearchManager;
import com.yandex.mapkit.search.SearchManagerType;
import com.yandex.mapkit.search.SearchOptions;
import com.yandex.mapkit.search.SearchType;
import com.yandex.mapkit.search.Session;
import com.yandex.mapkit.search.SuggestItem;
import com.yandex.mapkit.search.SuggestOptions;
import com.yandex.mapkit.search.SuggestResponse;
import com.yandex.mapkit.search.SuggestSession;
import com.yandex.mapkit.search.SuggestType;
import com.yandex.mapkit.search.ToponymObjectMetadata;
import com.yandex.runtime.network.ForbiddenError;
import com.yandex.runtime.network.NetworkError;
import com.yandex.runtime.network.NotFoundError;
import com.yandex.runtime.network.UnauthorizedError;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Callbacks from MapKit and from the platform geocoder are funneled onto the main looper by
 * deliver(), so every state update they cause happens on the main thread; the fields themselves
 * are plain and unsynchronized.
 */
final class GuardAddressController {
    // Standalone "kiryat" token in either Hebrew spelling (one or two yods).
    private static final Pattern KIRYAT_TOKEN =
        Pattern.compile("(?<![\\p{L}\\p{N}])קרי{1,2}ת(?![\\p{L}\\p{N}])");
    /**
     * Which picker step an Item belongs to; resolve() and the parsers use it to choose tag
     * filters, name checks and search windows.
     */
    enum Kind { CITY, STREET }
    /**
     * LOADING covers city and street queries and free-text address search, RESOLVING covers
     * resolve() and resolveHouse(); RESULTS fills results, ADDRESSES fills addressResults,
     * RESOLVED fills resolvedItem, READY fills destination, and ERROR fills errorCode.
     */
    enum Status { IDLE, LOADING, RESULTS, ADDRESSES, RESOLVING, RESOLVED, READY, ERROR }

    /**
     * Takes no arguments, so the receiver must read status() and the other accessors to learn what
     * changed.
     */
    interface Listener { void changed(); }
    /**
     * Receives a raw MapKit search response, which callers parse with fromSearch or
     * fromAddressSearch.
     */
    interface SearchCompletion { void complete(Response response); }

    /**
     * A city or street candidate. Items made from suggestions are unresolved and have no bounds;
     * items made from search results are resolved and carry the object's bounding box and address
     * components. All text fields go through clean(), so they are trimmed and never null.
     */
    static final class Item {
        final Kind kind;
        final String label;
        final String subtitle;
        final String uri;
        /**
         * Text used to look the place up again in resolve() and, for a city, as the city part of
         * street and house queries through cityQuery().
         */
        final String searchText;
        final Point point;
        final BoundingBox bounds;
        /**
         * For a street, the city it lies in; belongsToCity() compares it with the city's own
         * locality.
         */
        final String locality;
        final String street;
        final String country;
        /**
         * True only for items parsed from search results; canonical() demands it before a city or
         * street can be used for the next step.
         */
        final boolean resolved;

        Item(Kind kind, String label, String subtitle, String uri, String searchText,
                Point point, BoundingBox bounds, String locality, String street,
                String country, boolean resolved) {
            this.kind = kind;
            this.label = clean(label);
            this.subtitle = clean(subtitle);
            this.uri = clean(uri);
            this.searchText = clean(searchText);
            this.point = point;
            this.bounds = bounds;
            this.locality = clean(locality);
            this.street = clean(street);
            this.country = clean(country);
            this.resolved = resolved;
        }
    }

    /**
     * One house-level address found by a lookup. cityChanged is true when a city was picked but
     * the result's locality differs from it, distanceMeters is NaN when no valid origin was known,
     * and source tells which lookup produced it.
     */
    static final class AddressMatch {
        final GuardRouteController.Destination destination;
        final String actualCity;
        final String actualStreet;
        final String house;
        final String country;
        final boolean cityChanged;
        final double distanceMeters;
        final String source;

        AddressMatch(GuardRouteController.Destination destination, String actualCity,
                String actualStreet, String house, String country, boolean cityChanged,
                double distanceMeters) {
            // Matches parsed from MapKit search results take this form and are tagged "yandex";
            // fromPlatformAddress passes "android" explicitly.
            this(destination, actualCity, actualStreet, house, country,
                cityChanged, distanceMeters, "yandex");
        }

        AddressMatch(GuardRouteController.Destination destination, String actualCity,
                String actualStreet, String house, String country, boolean cityChanged,
                double distanceMeters, String source) {
            this.destination = destination;
            this.actualCity = clean(actualCity);
            this.actualStreet = clean(actualStreet);
            this.house = clean(house);
            this.country = clean(country);
            this.cityChanged = cityChanged;
            this.distanceMeters = distanceMeters;
            this.source = source;
        }
    }

    /**
     * Receives a short error code, such as forbidden, network, not_found, timeout or unknown from
     * code(), armTimeout() and the catch blocks.
     */
    private interface Failure { void failed(String code); }
    interface ItemsCompletion { void complete(List<Item> items); }

    /**
     * The application context is kept, not the one passed in, for MapKit initialization and the
     * platform geocoder.
     */
    private final Context context;
    private final Listener listener;
    /**
     * Bound to the main looper; carries the per-request timeout and the posting of callbacks that
     * arrive on other threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Created once by initialize() and cleared by destroy().
     */
    private SearchManager manager;
    private Session searchSession;
    private SuggestSession suggestSession;
    private Session.SearchListener searchListener;
    private SuggestSession.SuggestListener suggestListener;
    /**
     * At most one timeout is pending; armTimeout() replaces it and stopTimeout() removes it.
     */
    private Runnable timeout;
    /**
     * Incremented by invalidate() at the start of every operation, on failure, on choosing an
     * address and on destroy; operations capture it as a token and any callback whose token no
     * longer matches is dropped.
     */
    private long generation;
    /**
     * Incremented for each suggest, search or platform request and by every finish(); a reply runs
     * only if its captured serial is still current, so within one operation only the latest
     * request may answer.
     */
    private long requestSerial;
    private Status status = Status.IDLE;
    private String errorCode = "";
    private List<Item> results = Collections.emptyList();
    private List<AddressMatch> addressResults = Collections.emptyList();
    private Item resolvedItem;
    private GuardRouteController.Destination destination;
    /**
     * Uptime in milliseconds by which an address lookup must end, 45 s after resolveHouse or
     * searchAddress starts it; 0 means no deadline, and armTimeout() shortens its 25 s timeout to
     * fit.
     */
    private long addressDeadline;
    /**
     * The pending fallback lookup, cancelled by finish() and cleared when its reply arrives.
     */
    private GuardPlatformGeocoder.Request platformRequest;
    /**
     * Once true, every entry point returns at once, changed() stops notifying and deliver() drops
     * all callbacks.
     */
    private boolean destroyed;

    GuardAddressController(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    Status status() { return status; }
    String errorCode() { return errorCode; }
    List<Item> results() { return results; }
    List<AddressMatch> addressResults() { return addressResults; }
    Item resolvedItem() { return resolvedItem; }
    GuardRouteController.Destination destination() {
        return destination;
    }

    /**
     * Text that is empty after trimming performs no search; query() goes back to IDLE instead. The
     * user position biases and bounds the search window.
     */
    void queryCities(String text, Point userPosition) {
        query(Kind.CITY, null, clean(text), userPosition);
    }

    /**
     * The city must be a resolved CITY Item with a valid point; otherwise earlier state is cleared
     * and the status becomes ERROR with not_found without any network request.
     */
    void queryStreets(Item city, String text) {
        if (!canonical(city, Kind.CITY)) {
            begin();
            fail("not_found");
            return;
        }
        // The resolved city's point serves as the user position for the suggest request; empty
        // street text is allowed and handled by the retry in requestSuggestions.
        query(Kind.STREET, city, clean(text), city.point);
    }

    /**
     * Shared start of city and street queries. Cities are looked up inside nearbyWindow() around
     * the user position, one request per spelling from cityQueryVariants(); streets are looked up
     * inside the city window with the city text in front, so a city with searchText "Haifa" and
     * text "Herzl" gives the query "Haifa, Herzl".
     */
    private void query(Kind kind, Item city, String text, Point origin) {
        if (destroyed) return;
        begin();
        if (kind == Kind.CITY && text.isEmpty()) {
            status = Status.IDLE;
            changed();
            return;
        }
        // initialize() has already set ERROR when it fails, so nothing is left to do.
        if (!initialize()) return;
        // Captured after begin() bumped generation, so callbacks from any earlier operation no
        // longer match this token.
        long token = generation;
        BoundingBox area = city != null ? cityWindow(city) : nearbyWindow(origin);
        String query = city == null ? text : cityQuery(city) + ", " + text;
        // LOADING is published before any request starts, so the listener sees it even if a
        // request fails immediately.
        status = Status.LOADING;
        changed();
        if (kind == Kind.CITY) {
            requestCityVariant(new CityQueryBatch(
                cityQueryVariants(text), origin, area, token));
        } else {
            requestSuggestions(kind, city, text, origin, area, query, token,
                true, this::completeResults, this::fail);
        }
    }

    /**
     * State for trying city spellings one after another: found collects the union deduplicated by
     * addUniqueCity, error keeps the last failure code, and succeeded records whether any spelling
     * answered without error.
     */
    private static final class CityQueryBatch {
        final List<String> queries;
        final Point origin;
        final BoundingBox window;
        final long generation;
        final List<Item> found = new ArrayList<>();
        String error = "unknown";
        int index;
        boolean succeeded;

        CityQueryBatch(List<String> queries, Point origin, BoundingBox window,
                long generation) {
            this.queries = queries;
            this.origin = origin;
            this.window = window;
            this.generation = generation;
        }
    }

    /**
     * State for one address lookup that tries query variants in order. Variants of the full text
     * come first and count as preferred; variants of street and house alone follow unless already
     * listed. localities starts with the picked city's locality, if any, and grows as results
     * reveal more.
     */
    private static final class AddressQueryBatch {
        final String original;
        final String street;
        final String house;
        final Item city;
        final Point origin;
        final long generation;
        final List<String> queries = new ArrayList<>();
        final int preferredQueries;
        final List<String> localities = new ArrayList<>();
        final List<AddressMatch> found = new ArrayList<>();
        int index;
        String error = "not_found";
        /**
         * The code handed back to completeAddresses() once the platform fallback has finished.
         */
        String fallbackFailure = "not_found";
        /**
         * Ensures the platform fallback runs at most once for the batch, since completeAddresses()
         * is called again after it.
         */
        boolean fallbackStarted;
        boolean succeeded;

        AddressQueryBatch(String original, String street, String house, Item city,
                Point origin, long generation, List<String> preferred,
                List<String> additional) {
            this.original = original;
            this.street = street;
            this.house = house;
            this.city = city;
            this.origin = origin;
            this.generation = generation;
            queries.addAll(preferred);
            // Counted before the additional variants are appended, so requestAddressVariant() can
            // tell which indexes get the city window.
            preferredQueries = queries.size();
            // Duplicates are skipped, so a variant already in the preferred part keeps its
            // preferred index and city window.
            for (String variant : additional) if (!queries.contains(variant))
                queries.add(variant);
            if (city != null) localities.add(city.locality);
        }
    }

    /**
     * Runs one suggestion request per spelling, in order, then reports. If any spelling succeeded,
     * up to the first 10 collected cities are delivered even when later ones failed; only if every
     * spelling failed does the last code become the failure. Example: with two spellings where the
     * first returns three cities and the second fails with network, the result is RESULTS with
     * those three cities.
     */
    private void requestCityVariant(CityQueryBatch batch) {
        // Stops when the controller is destroyed or a newer operation has started, so a stale
        // batch never reports.
        if (destroyed || batch.generation != generation) return;
        if (batch.index >= batch.queries.size()) {
            if (batch.succeeded) completeResults(batch.found.subList(0,
                Math.min(10, batch.found.size())));
            else fail(batch.error);
            return;
        }
        int variantIndex = batch.index;
        String searchQuery = batch.queries.get(variantIndex);
        requestSuggestions(Kind.CITY, null, searchQuery, batch.origin,
            batch.window, searchQuery, batch.generation, true, items -> {
                // A callback for a spelling that has already been counted is ignored, so the index
                // advances once per spelling.
                if (batch.index != variantIndex) return;
                batch.succeeded = true;
                for (Item match : items) addUniqueCity(batch.found, match);
                batch.index++;
                // finish() cancels the spent session and timeout and bumps requestSerial before
                // the next spelling is requested.
                finish();
                requestCityVariant(batch);
            }, code -> {
                if (batch.index != variantIndex) return;
                batch.error = code;
                batch.index++;
                finish();
                requestCityVariant(batch);
            });
    }

    /**
     * Asks the MapKit suggest service for geo toponyms and falls back to a full search when
     * suggestions come back empty or fail for non-empty text. Street queries use strict bounds, so
     * suggestions must lie in the city window. For a street query with empty text and no
     * suggestions, it retries once with the city label plus a space as the query and allowRetry
     * false, so the retry cannot repeat.
     */
    private void requestSuggestions(Kind kind, Item city, String visibleText,
            Point origin, BoundingBox area, String query, long token,
            boolean allowRetry, ItemsCompletion onSuccess, Failure onFailure) {
        // Each request gets its own serial; replies and the timeout check it, so a superseded
        // request cannot answer.
        long serial = ++requestSerial;
        try {
            SuggestOptions options = new SuggestOptions()
                .setSuggestTypes(SuggestType.GEO.value)
                .setSuggestWords(true)
                .setStrictBounds(city != null);
            if (valid(origin)) options.setUserPosition(origin);
            // The older session is reset; any reply it still sends is dropped anyway because its
            // serial is no longer current.
            if (suggestSession != null) suggestSession.reset();
            suggestSession = manager.createSuggestSession();
            suggestListener = new SuggestSession.SuggestListener() {
                @Override
                public void onResponse(SuggestResponse response) {
                    deliverRequest(token, serial, () -> {
                        List<Item> suggestions = fromSuggestions(response, kind, city);
                        // For city lists this removes labels that do not start with a typed kiryat
                        // prefix; street lists pass through unchanged.
                        suggestions = matchingCityPrefix(suggestions, kind, visibleText);
                        if (suggestions.isEmpty() && city != null
                            && visibleText.isEmpty() && allowRetry) {
                            requestSuggestions(kind, city, visibleText, origin, area,
                                city.label + " ", token, false, onSuccess, onFailure);
                        } else if (suggestions.isEmpty() && !visibleText.isEmpty()) {
                            search(query, null, area, token, result -> onSuccess.complete(
                                matchingCityPrefix(
                                    fromSearch(result, kind, city), kind, visibleText)),
                                onFailure);
                        } else {
                            onSuccess.complete(suggestions);
                        }
                    });
                }

                @Override
                public void onError(com.yandex.runtime.Error error) {
                    deliverRequest(token, serial, () -> {
                        // On a suggest error, non-empty text still gets a full search; empty text
                        // reports the mapped error code through onFailure.
                        if (!visibleText.isEmpty()) {
                            search(query, null, area, token, result -> onSuccess.complete(
                                matchingCityPrefix(
                                    fromSearch(result, kind, city), kind, visibleText)),
                                onFailure);
                        } else onFailure.failed(code(error));
                    });
                }
            };
            // Armed before the request is sent, so a request that never answers still ends with
            // timeout after 25 s, or sooner near the address deadline.
            armTimeout(token, serial, onFailure);
            suggestSession.suggest(query, area, options, suggestListener);
        } catch (RuntimeException | LinkageError error) {
            onFailure.failed("unknown");
        }
    }

    /**
     * Turns a picked city into a resolved Item with bounds and address components; a city that is
     * already resolved is accepted as is.
     */
    void resolveCity(Item city) {
        resolve(null, city, Kind.CITY);
    }

    /**
     * Requires a resolved city; the street is checked against it before or after the lookup.
     */
    void resolveStreet(Item city, Item street) {
        resolve(city, street, Kind.STREET);
    }

    /**
     * Shared by resolveCity and resolveStreet. Any mismatch in kind, a null item, or an unresolved
     * city for a street fails with not_found before any request.
     */
    private void resolve(Item city, Item item, Kind kind) {
        if (destroyed) return;
        begin();
        if (item == null || item.kind != kind
                || (kind == Kind.STREET && !canonical(city, Kind.CITY))) {
            fail("not_found");
            return;
        }
        // A resolved street is reused only if it lies in the given city; otherwise it is looked up
        // again.
        if (item.resolved && (kind == Kind.CITY || belongsToCity(item, city))) {
            resolvedItem = item;
            status = Status.RESOLVED;
            changed();
            return;
        }
        if (!initialize()) return;
        long token = generation;
        status = Status.RESOLVING;
        changed();
        // Streets search the city window; cities search 8° by 12° around the picked point, or the
        // whole map when that point is invalid.
        BoundingBox area = city != null ? cityWindow(city) : nearbyWindow(item.point);
        // A suggestion that carried a URI is resolved by that URI; otherwise its searchText is
        // submitted. Failures here end the operation through fail().
        search(item.searchText, item.uri, area, token, response -> {
            Item canonical = null;
            for (Item candidate : fromSearch(response, kind, city)) {
                boolean sameName = kind == Kind.CITY
                    ? sameCityName(item.label, candidate.label)
                        || sameCityName(item.label, candidate.locality)
                    : sameName(item.label, candidate.label)
                        || sameName(item.label, candidate.street);
                // The first candidate is taken if the lookup used a URI or the names agree, and it
                // lies within 15 km of the picked point whenever that point is valid. Example: a
                // picked point 20 km from the only same-named search result gives not_found.
                if ((!item.uri.isEmpty() || sameName)
                    && (!valid(item.point)
                    || distance(item.point, candidate.point) <= 15000.0)) {
                    canonical = candidate;
                    break;
                }
            }
            if (canonical == null) {
                fail("not_found");
                return;
            }
            resolvedItem = canonical;
            status = Status.RESOLVED;
            finish();
            changed();
        });
    }

    /**
     * Validates the house value, then looks up the full address in the picked city. After trimming
     * it must be 1 to 24 characters long and contain a digit, so "12a" passes while "a" fails with
     * not_found; the street must also belong to the city.
     */
    void resolveHouse(Item city, Item street, String value) {
        if (destroyed) return;
        begin();
        String house = clean(value);
        if (!canonical(city, Kind.CITY) || !canonical(street, Kind.STREET)
                || !belongsToCity(street, city) || house.isEmpty()
                || house.length() > 24 || !house.matches(".*\\p{N}.*")) {
            fail("not_found");
            return;
        }
        if (!initialize()) return;
        long token = generation;
        status = Status.RESOLVING;
        // The 45 s deadline covers every variant and the platform fallback together; armTimeout()
        // shortens each request's timeout to fit within it.
        addressDeadline = SystemClock.uptimeMillis() + 45_000L;
        changed();
        // The full query has the form "city, street house", for example "Haifa, Herzl 12".
        String query = cityQuery(city) + ", " + street.street + " " + house;
        // The origin is the street's point when valid, else the city's; it biases the search, sets
        // the address window and orders the results by distance.
        requestAddressVariant(new AddressQueryBatch(query, street.street, house, city,
            valid(street.point) ? street.point : city.point, token,
            GuardAddressMatching.variants(query),
            GuardAddressMatching.variants(street.street + " " + house)));
    }

    /**
     * Looks up a free-text address with no city picked. GuardAddressMatching.complete() must
     * accept the trimmed text, or the status becomes ERROR with address_incomplete. The house
     * comes from GuardAddressMatching.house() and the street stays empty, which switches result
     * checks to matchesQuery().
     */
    void searchAddress(String value, Point origin) {
        if (destroyed) return;
        begin();
        String query = clean(value);
        if (!GuardAddressMatching.complete(query)) {
            fail("address_incomplete");
            return;
        }
        if (!initialize()) return;
        long token = generation;
        status = Status.LOADING;
        addressDeadline = SystemClock.uptimeMillis() + 45_000L;
        changed();
        requestAddressVariant(new AddressQueryBatch(query, "",
            GuardAddressMatching.house(query), null, origin, token,
            GuardAddressMatching.variants(query), Collections.emptyList()));
    }

    /**
     * Accepts only an object taken from the current addressResults while status is ADDRESSES, and
     * silently ignores anything else; contains() compares by identity because AddressMatch does
     * not override equals. addressResults itself is left unchanged.
     */
    void chooseAddress(AddressMatch match) {
        if (destroyed || status != Status.ADDRESSES
            || match == null || !addressResults.contains(match)) return;
        // Invalidates first so no late callback from the lookup can overwrite the chosen
        // destination.
        invalidate();
        destination = match.destination;
        status = Status.READY;
        errorCode = "";
        changed();
    }

    /**
     * Runs one search per query variant until a match settles the lookup, the variants run out,
     * the deadline passes, or a hard error stops it.
     */
    private void requestAddressVariant(AddressQueryBatch batch) {
        if (destroyed || batch.generation != generation) return;
        // Past the deadline, matches found so far are shown; with none the code is timeout, which
        // completeAddresses() turns into a platform fallback.
        if (SystemClock.uptimeMillis() >= addressDeadline) {
            completeAddresses(batch, batch.found.isEmpty() ? "timeout" : "");
            return;
        }
        if (batch.index >= batch.queries.size()) {
            // When every variant has been tried, not_found is used if any search answered, else
            // the last error code; both of these can lead to the fallback.
            completeAddresses(batch, batch.succeeded ? "not_found" : batch.error);
            return;
        }
        int variantIndex = batch.index;
        // Preferred variants of a city lookup search the city window; later variants and free-text
        // lookups search about 45 km around the origin.
        BoundingBox area = batch.city != null && variantIndex < batch.preferredQueries
            ? cityWindow(batch.city) : addressWindow(batch.origin);
        // Unlike city and street lookups, address searches allow spelling correction and pass the
        // origin as the user position.
        search(batch.queries.get(variantIndex), null, area, batch.origin, true,
            batch.generation, response -> {
                if (batch.index != variantIndex) return;
                batch.succeeded = true;
                collectQueryLocality(response, batch);
                for (AddressMatch match : fromAddressSearch(response, batch)) {
                    // With a picked city, the first match whose locality agrees with it ends the
                    // lookup at once as READY without showing a list; matches in other localities
                    // are kept as candidates.
                    if (batch.city != null && !match.cityChanged) {
                        destination = match.destination;
                        status = Status.READY;
                        finish();
                        changed();
                        return;
                    }
                    addUniqueAddress(batch.found, match);
                }
                // Without a picked city, the first variant that yields any match ends the lookup
                // and shows the list.
                if (batch.city == null && !batch.found.isEmpty()) {
                    completeAddresses(batch, "");
                    return;
                }
                batch.index++;
                finish();
                requestAddressVariant(batch);
            }, code -> {
                if (batch.index != variantIndex) return;
                batch.error = code;
                batch.index++;
                finish();
                // forbidden, network and timeout stop trying further variants; other codes, such
                // as not_found or unknown, move on to the next one.
                if ("forbidden".equals(code) || "network".equals(code)
                    || "timeout".equals(code)) completeAddresses(batch, code);
                else requestAddressVariant(batch);
            });
    }

    /**
     * Only for free-text lookups: reads the locality from the response's toponym metadata and from
     * each result and passes each to the String overload.
     */
    private void collectQueryLocality(Response response, AddressQueryBatch batch) {
        if (batch.city != null || response == null) return;
        if (response.getMetadata() != null) {
            ToponymObjectMetadata metadata = metadata(response.getMetadata().getToponym());
            if (metadata != null) collectQueryLocality(
                component(metadata.getAddress(), Address.Component.Kind.LOCALITY), batch);
        }
        if (response.getCollection() == null) return;
        for (GeoObjectCollection.Item item : response.getCollection().getChildren()) {
            ToponymObjectMetadata metadata = metadata(item.getObj());
            if (metadata != null) collectQueryLocality(
                component(metadata.getAddress(), Address.Component.Kind.LOCALITY), batch);
        }
    }

    /**
     * Each newly seen locality is remembered for matchesQuery() and, if removing it from the
     * original text still leaves a complete address, variants of the shortened text are appended.
     * The queries list stops growing at 4 entries.
     */
    private void collectQueryLocality(String locality, AddressQueryBatch batch) {
        if (locality.isEmpty() || batch.localities.contains(locality)) return;
        batch.localities.add(locality);
        String stripped = GuardAddressMatching.withoutLocality(batch.original, locality);
        if (stripped.equals(batch.original) || !GuardAddressMatching.complete(stripped))
            return;
        for (String variant : GuardAddressMatching.variants(stripped)) {
            if (batch.queries.size() < 4 && !batch.queries.contains(variant))
                batch.queries.add(variant);
        }
    }

    /**
     * Keeps only house-level results: a valid point, a non-empty locality, a street (or a route
     * when there is no street), a house equal to the requested one by houseKey(), and EXACT or
     * NUMBER precision. Example: requested "12 A" and result house "12a" both become "12a" and
     * match.
     */
    private List<AddressMatch> fromAddressSearch(Response response, AddressQueryBatch batch) {
        List<AddressMatch> matches = new ArrayList<>();
        if (response == null || response.getCollection() == null) return matches;
        for (GeoObjectCollection.Item child : response.getCollection().getChildren()) {
            GeoObject object = child.getObj();
            ToponymObjectMetadata metadata = metadata(object);
            if (metadata == null || metadata.getAddress() == null) continue;
            Address address = metadata.getAddress();
            Point point = point(object);
            if (!valid(point)) continue;
            String country = clean(address.getCountryCode());
            // When the picked city has a country, results in other countries are dropped.
            if (batch.city != null && !batch.city.country.isEmpty()
                    && !batch.city.country.equalsIgnoreCase(country)) continue;
            String locality = component(address, Address.Component.Kind.LOCALITY);
            String street = component(address, Address.Component.Kind.STREET);
            if (street.isEmpty()) street = component(address, Address.Component.Kind.ROUTE);
            String house = component(address, Address.Component.Kind.HOUSE);
            if (locality.isEmpty() || street.isEmpty()
                    || !houseKey(house).equals(houseKey(batch.house))
                    || (metadata.getPrecision() != Precision.EXACT
                        && metadata.getPrecision() != Precision.NUMBER))
                continue;
            // A city lookup compares streets with sameStreet(); a free-text lookup checks street,
            // house and any known locality against the typed text instead.
            if (!batch.street.isEmpty()) {
                if (!GuardAddressMatching.sameStreet(street, batch.street)) continue;
            } else {
                List<String> acceptedLocalities = new ArrayList<>(batch.localities);
                acceptedLocalities.add(locality);
                if (!GuardAddressMatching.matchesQuery(
                    batch.original, street, house, acceptedLocalities)) continue;
            }
            String sourceAddress = clean(address.getFormattedAddress());
            // Without a formatted address from the service, the source text is rebuilt as "street
            // house, locality".
            if (sourceAddress.isEmpty()) {
                sourceAddress = street + " " + house + ", " + locality;
            }
            // The destination label has the form "street house, locality", for example "Herzl 12,
            // Haifa".
            GuardRouteController.Destination route =
                new GuardRouteController.Destination(
                    street + " " + house + ", " + locality,
                    sourceAddress, point);
            // NaN marks an unknown distance; completeAddresses() sorts such matches last.
            double resultDistance = valid(batch.origin)
                ? distance(batch.origin, point) : Double.NaN;
            matches.add(new AddressMatch(route, locality, street, house, country,
                batch.city != null && !sameCityName(locality, batch.city.locality),
                resultDistance));
        }
        return matches;
    }

    /**
     * Final step of an address lookup. With nothing found and a code of not_found, network or
     * timeout, the platform fallback runs once and then calls back here; forbidden and other codes
     * skip it. Nothing found then becomes ERROR, using not_found for an empty code, while found
     * matches are sorted and the first 10 shown as ADDRESSES.
     */
    private void completeAddresses(AddressQueryBatch batch, String code) {
        if (batch.found.isEmpty() && !batch.fallbackStarted
            && ("not_found".equals(code) || "network".equals(code)
                || "timeout".equals(code))) {
            batch.fallbackFailure = code;
            platformFallback(batch);
            return;
        }
        if (batch.found.isEmpty()) {
            fail(code.isEmpty() ? "not_found" : code);
            return;
        }
        // Nearest first, with unknown distances last; equal distances are then ordered by city,
        // street and house keys so the order is fixed.
        batch.found.sort(Comparator
            .comparingDouble((AddressMatch item) ->
                Double.isFinite(item.distanceMeters)
                    ? item.distanceMeters : Double.MAX_VALUE)
            .thenComparing(item -> cityKey(item.actualCity))
            .thenComparing(item -> GuardAddressMatching.streetKey(item.actualStreet))
            .thenComparing(item -> houseKey(item.house)));
        finish();
        addressResults = Collections.unmodifiableList(new ArrayList<>(
            batch.found.subList(0, Math.min(10, batch.found.size()))));
        status = Status.ADDRESSES;
        errorCode = "";
        changed();
    }

    /**
     * Asks GuardPlatformGeocoder for the address inside the address window around the origin, or
     * the whole map if the origin is invalid. A city lookup sends only street and house, a
     * free-text lookup the original text. Results are filtered by fromPlatformAddress(),
     * deduplicated into found and handed back to completeAddresses() with the saved code.
     */
    private void platformFallback(AddressQueryBatch batch) {
        if (destroyed || batch.generation != generation) return;
        batch.fallbackStarted = true;
        // finish() cancels any leftover MapKit session and timeout before the platform request
        // starts.
        finish();
        BoundingBox area = addressWindow(batch.origin);
        Point southWest = area.getSouthWest();
        Point northEast = area.getNorthEast();
        String query = batch.city == null ? batch.original
            : batch.street + " " + batch.house;
        long token = generation;
        // The platform reply uses the same token and serial checks as MapKit replies, so a newer
        // operation or request drops it.
        long serial = ++requestSerial;
        platformRequest = GuardPlatformGeocoder.lookup(context, query,
            southWest.getLatitude(), southWest.getLongitude(),
            northEast.getLatitude(), northEast.getLongitude(), addresses ->
                deliverRequest(token, serial, () -> {
                    platformRequest = null;
                    for (android.location.Address address : addresses) {
                        AddressMatch match = fromPlatformAddress(address, batch);
                        if (match != null) addUniqueAddress(batch.found, match);
                    }
                    completeAddresses(batch, batch.fallbackFailure);
                }));
    }

    /**
     * Applies the same checks as fromAddressSearch() to a platform result, except that a country
     * code is required and no precision is checked; returns null when the result is rejected.
     */
    private AddressMatch fromPlatformAddress(android.location.Address address,
            AddressQueryBatch batch) {
        if (address == null || !address.hasLatitude() || !address.hasLongitude())
            return null;
        Point point = new Point(address.getLatitude(), address.getLongitude());
        if (!valid(point)) return null;
        String locality = clean(address.getLocality());
        String street = clean(address.getThoroughfare());
        String house = clean(address.getSubThoroughfare());
        String country = clean(address.getCountryCode());
        if (locality.isEmpty() || street.isEmpty() || house.isEmpty()
                || country.isEmpty()
                || !houseKey(house).equals(houseKey(batch.house))) return null;
        if (batch.city != null && !batch.city.country.isEmpty()
                && !batch.city.country.equalsIgnoreCase(country)) return null;
        if (!batch.street.isEmpty()) {
            if (!GuardAddressMatching.sameStreet(street, batch.street)) return null;
        } else {
            List<String> acceptedLocalities = new ArrayList<>(batch.localities);
            acceptedLocalities.add(locality);
            if (!GuardAddressMatching.matchesQuery(
                batch.original, street, house, acceptedLocalities)) return null;
        }
        // The first address line is used only when the result has at least one line.
        String sourceAddress = address.getMaxAddressLineIndex() >= 0
            ? clean(address.getAddressLine(0)) : "";
        if (sourceAddress.isEmpty()) {
            sourceAddress = street + " " + house + ", " + locality + ", " + country;
        }
        GuardRouteController.Destination route =
            new GuardRouteController.Destination(
                street + " " + house + ", " + locality, sourceAddress, point);
        double resultDistance = valid(batch.origin)
            ? distance(batch.origin, point) : Double.NaN;
        return new AddressMatch(route, locality, street, house, country,
            batch.city != null && !sameCityName(locality, batch.city.locality),
            resultDistance, "android");
    }

    /**
     * Two matches count as the same when country, city, street and house agree and their points
     * lie at most 30 m apart; the one already in the list is kept.
     */
    private static void addUniqueAddress(List<AddressMatch> target, AddressMatch match) {
        for (AddressMatch existing : target) {
            if (existing.country.equalsIgnoreCase(match.country)
                    && sameCityName(existing.actualCity, match.actualCity)
                    && GuardAddressMatching.sameStreet(
                        existing.actualStreet, match.actualStreet)
                    && houseKey(existing.house).equals(houseKey(match.house))
                    && distance(existing.destination.point,
                        match.destination.point) <= 30.0) return;
        }
        target.add(match);
    }

    /**
     * Fails with forbidden when GuardYandexMap reports no configuration; otherwise it prepares and
     * initializes MapKit and creates the online search manager once, reusing it later. A false
     * return means ERROR is already set, so callers simply return.
     */
    private boolean initialize() {
        if (!GuardYandexMap.configured()) {
            fail("forbidden");
            return false;
        }
        try {
            if (manager == null) {
                GuardYandexMap.prepare();
                MapKitFactory.initialize(context);
                manager = SearchFactory.getInstance().createSearchManager(SearchManagerType.ONLINE);
            }
            return true;
        } catch (RuntimeException | LinkageError error) {
            fail("unknown");
            return false;
        }
    }

    /**
     * Failures here end the whole operation through fail().
     */
    private void search(String query, String uri, BoundingBox area, long token,
            SearchCompletion onSuccess) {
        search(query, uri, area, token, onSuccess, this::fail);
    }

    /**
     * No user position is sent and spelling correction stays off.
     */
    private void search(String query, String uri, BoundingBox area, long token,
            SearchCompletion onSuccess, Failure onFailure) {
        search(query, uri, area, null, false, token, onSuccess, onFailure);
    }

    /**
     * Sends one search, by URI when one is given or else by text inside the box, and routes its
     * reply or its timeout through the serial check.
     */
    private void search(String query, String uri, BoundingBox area,
            Point origin, boolean spellingCorrection, long token,
            SearchCompletion onSuccess, Failure onFailure) {
        long serial = ++requestSerial;
        try {
            // A search drops any open suggest session, so at most one MapKit session is tracked;
            // replies from the dropped session would fail the serial check anyway.
            if (suggestSession != null) {
                suggestSession.reset();
                suggestSession = null;
                suggestListener = null;
            }
            // Geometry is requested because point() takes result coordinates from it; up to 20
            // results come back per page.
            SearchOptions options = new SearchOptions()
                .setSearchTypes(SearchType.GEO.value)
                .setResultPageSize(20)
                .setDisableSpellingCorrection(!spellingCorrection)
                .setGeometry(true);
            if (valid(origin)) options.setUserPosition(origin);
            searchListener = new Session.SearchListener() {
                @Override
                public void onSearchResponse(Response response) {
                    deliverRequest(token, serial, () -> onSuccess.complete(response));
                }

                @Override
                public void onSearchError(com.yandex.runtime.Error error) {
                    deliverRequest(token, serial, () -> onFailure.failed(code(error)));
                }
            };
            armTimeout(token, serial, onFailure);
            searchSession = !clean(uri).isEmpty()
                ? manager.resolveURI(uri, options, searchListener)
                : manager.submit(query, Geometry.fromBoundingBox(area), options, searchListener);
        } catch (RuntimeException | LinkageError error) {
            onFailure.failed("unknown");
        }
    }

    /**
     * Keeps toponym suggestions tagged, case-insensitively, as locality, city, town or village for
     * cities, or as street, road or route for streets. A street suggestion must also lie in the
     * city window when its point is valid and name the city in its subtitle or search text.
     * Duplicates by label and subtitle keys, plus URI or position for cities, keep the first, and
     * at most 10 items are returned.
     */
    private List<Item> fromSuggestions(SuggestResponse response, Kind kind, Item city) {
        LinkedHashMap<String, Item> unique = new LinkedHashMap<>();
        // A null response yields a new, mutable empty list.
        if (response == null) return new ArrayList<>();
        for (SuggestItem suggestion : response.getItems()) {
            if (suggestion.getType() != SuggestItem.Type.TOPONYM) continue;
            boolean type = false;
            for (String tag : suggestion.getTags()) {
                String value = tag.toLowerCase(Locale.ROOT);
                if (kind == Kind.CITY && (value.equals("locality")
                        || value.equals("city") || value.equals("town")
                        || value.equals("village"))) type = true;
                if (kind == Kind.STREET && (value.equals("street")
                        || value.equals("road") || value.equals("route"))) type = true;
            }
            if (!type) continue;
            String label = clean(suggestion.getTitle().getText());
            String subtitle = suggestion.getSubtitle() == null ? ""
                : clean(suggestion.getSubtitle().getText());
            Point point = suggestion.getCenter();
            if (label.isEmpty() || (city != null
                    && ((valid(point) && !inside(point, cityWindow(city)))
                    || (!mentionsCity(subtitle, city)
                    && !mentionsCity(suggestion.getSearchText(), city)))))
                continue;
            // Suggestion items stay unresolved and have no bounds; street items take the city's
            // locality and country.
            Item item = new Item(kind, label, subtitle, suggestion.getUri(),
                suggestion.getSearchText(), point, null, city == null ? "" : city.locality,
                kind == Kind.STREET ? label : "", city == null ? "" : city.country, false);
            String key = key(label) + "|" + key(subtitle)
                + (kind == Kind.CITY ? cityPositionKey(item) : "");
            unique.putIfAbsent(key, item);
            if (unique.size() == 10) break;
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * Parses search results into resolved Items, skipping any without a locality or with a house
     * number. A city result must have no street and an object name matching its locality; a street
     * result needs a street or route, the city's country and locality, and a point inside the city
     * window. Deduplication and the limit of 10 follow fromSuggestions().
     */
    private List<Item> fromSearch(Response response, Kind kind, Item city) {
        LinkedHashMap<String, Item> unique = new LinkedHashMap<>();
        if (response == null || response.getCollection() == null) return new ArrayList<>();
        for (GeoObjectCollection.Item child : response.getCollection().getChildren()) {
            GeoObject object = child.getObj();
            ToponymObjectMetadata metadata = metadata(object);
            if (metadata == null) continue;
            Address address = metadata.getAddress();
            Point point = point(object);
            if (address == null || !valid(point)) continue;
            String locality = component(address, Address.Component.Kind.LOCALITY);
            String street = component(address, Address.Component.Kind.STREET);
            if (street.isEmpty()) street = component(address, Address.Component.Kind.ROUTE);
            String house = component(address, Address.Component.Kind.HOUSE);
            if (locality.isEmpty() || !house.isEmpty()) continue;
            if (kind == Kind.CITY ? (!street.isEmpty()
                    || !sameCityName(object.getName(), locality))
                    : (street.isEmpty() || !addressCity(address, city)
                    || !inside(point, cityWindow(city)))) continue;
            String label = kind == Kind.CITY ? locality : street;
            String subtitle = clean(object.getDescriptionText());
            // When the object has no description, its formatted address becomes the subtitle.
            if (subtitle.isEmpty()) subtitle = clean(address.getFormattedAddress());
            Item item = new Item(kind, label, subtitle, "", address.getFormattedAddress(),
                point, object.getBoundingBox(), locality, street,
                address.getCountryCode(), true);
            String key = key(label) + "|" + key(subtitle)
                + (kind == Kind.CITY ? cityPositionKey(item) : "");
            unique.putIfAbsent(key, item);
            if (unique.size() == 10) break;
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * The country check is skipped when the city has no country; a null address or city gives
     * false.
     */
    private static boolean addressCity(Address address, Item city) {
        return address != null && city != null
            && (city.country.isEmpty() || city.country.equalsIgnoreCase(
                clean(address.getCountryCode())))
            && sameCityName(component(address, Address.Component.Kind.LOCALITY),
                city.locality);
    }

    /**
     * The country check is skipped when the city has no country.
     */
    private static boolean belongsToCity(Item street, Item city) {
        return street != null && city != null
            && sameCityName(street.locality, city.locality)
            && (city.country.isEmpty() || city.country.equalsIgnoreCase(street.country));
    }

    /**
     * True if any part of the text split at commas, semicolons or Arabic commas equals the city's
     * locality or label by cityKey(), or the locality's key appears as whole words in the whole
     * text. Example: "Haifa, Israel" has the part "Haifa", which matches the locality Haifa.
     */
    private static boolean mentionsCity(String value, Item city) {
        String cleaned = clean(value);
        for (String part : cleaned.split("[,;،]")) {
            if (sameCityName(part, city.locality) || sameCityName(part, city.label))
                return true;
        }
        return (" " + cityKey(cleaned) + " ").contains(" "
            + cityKey(city.locality) + " ");
    }

    /**
     * Only resolved items of the expected kind with a valid point may feed the next picker step.
     */
    private static boolean canonical(Item city, Kind expectedKind) {
        return city != null && city.kind == expectedKind && city.resolved
            && valid(city.point);
    }

    private static ToponymObjectMetadata metadata(GeoObject object) {
        if (object == null) return null;
        return object.getMetadataContainer().getItem(ToponymObjectMetadata.class);
    }

    /**
     * When several components carry the kind, the last one wins; no match, or a null address,
     * gives an empty string.
     */
    private static String component(Address address, Address.Component.Kind kind) {
        String result = "";
        if (address == null) return result;
        for (Address.Component component : address.getComponents()) {
            if (component.getKinds().contains(kind)) result = clean(component.getName());
        }
        return result;
    }

    /**
     * Returns the first valid geometry point of the object, or null when it has none.
     */
    private static Point point(GeoObject object) {
        if (object == null) return null;
        for (Geometry geometry : object.getGeometry()) {
            if (valid(geometry.getPoint())) return geometry.getPoint();
        }
        return null;
    }

    private static String cityQuery(Item city) {
        return city.searchText.isEmpty() ? city.label : city.searchText;
    }

    /**
     * The city's own bounds are used when both corners are valid and the box has positive height
     * and width; otherwise a box of ±0.25° latitude and ±0.3° longitude around the city point is
     * used.
     */
    private static BoundingBox cityWindow(Item city) {
        if (city.bounds != null && valid(city.bounds.getSouthWest())
            && valid(city.bounds.getNorthEast())
            && city.bounds.getNorthEast().getLatitude()
                > city.bounds.getSouthWest().getLatitude()
            && city.bounds.getNorthEast().getLongitude()
                > city.bounds.getSouthWest().getLongitude()) return city.bounds;
        return around(city.point, 0.25, 0.3);
    }

    /**
     * ±8° latitude and ±12° longitude around the origin, or the whole map clipped at ±85° latitude
     * when the origin is invalid.
     */
    private static BoundingBox nearbyWindow(Point origin) {
        if (!valid(origin)) return new BoundingBox(new Point(-85, -180), new Point(85, 180));
        return around(origin, 8.0, 12.0);
    }

    private static BoundingBox addressWindow(Point origin) {
        if (!valid(origin)) {
            return new BoundingBox(new Point(-85, -180), new Point(85, 180));
        }
        // About 45 km around the origin; longitude span widens with latitude.
        double radius = 45_000.0;
        // 45 000 / 111 320 gives about 0.404° of latitude; at latitude 32° the cosine is about
        // 0.848, giving about 0.477° of longitude.
        double latitude = radius / 111_320.0;
        // The 0.15 floor keeps the longitude span from exploding near the poles, capping it at
        // about 2.7°.
        double longitude = latitude / Math.max(
            0.15, Math.cos(Math.toRadians(origin.getLatitude())));
        return around(origin, latitude, longitude);
    }

    /**
     * Clamps the corners to ±85° latitude and ±180° longitude without wrapping, so a box near the
     * map edge comes out narrower.
     */
    private static BoundingBox around(Point point, double latitude, double longitude) {
        return new BoundingBox(
            new Point(Math.max(-85, point.getLatitude() - latitude),
                Math.max(-180, point.getLongitude() - longitude)),
            new Point(Math.min(85, point.getLatitude() + latitude),
                Math.min(180, point.getLongitude() + longitude)));
    }

    /**
     * Edges count as inside; an invalid point is never inside.
     */
    private static boolean inside(Point point, BoundingBox area) {
        return valid(point)
            && point.getLatitude() >= area.getSouthWest().getLatitude()
            && point.getLatitude() <= area.getNorthEast().getLatitude()
            && point.getLongitude() >= area.getSouthWest().getLongitude()
            && point.getLongitude() <= area.getNorthEast().getLongitude();
    }

    /**
     * Haversine great-circle distance; 12 742 000 is twice the mean Earth radius in meters, so the
     * result is in meters. Both points must be non-null.
     */
    private static double distance(Point first, Point second) {
        double dLatitude = Math.toRadians(second.getLatitude() - first.getLatitude());
        double dLongitude = Math.toRadians(second.getLongitude() - first.getLongitude());
        double latitude1 = Math.toRadians(first.getLatitude());
        double latitude2 = Math.toRadians(second.getLatitude());
        double a = Math.sin(dLatitude / 2) * Math.sin(dLatitude / 2)
            + Math.cos(latitude1) * Math.cos(latitude2)
            * Math.sin(dLongitude / 2) * Math.sin(dLongitude / 2);
        return 12_742_000.0 * Math.atan2(Math.sqrt(a), Math.sqrt(Math.max(0, 1 - a)));
    }

    /**
     * Rejects null, NaN or infinite coordinates and values beyond ±90° latitude or ±180°
     * longitude.
     */
    private static boolean valid(Point point) {
        return point != null && Double.isFinite(point.getLatitude())
            && Double.isFinite(point.getLongitude())
            && Math.abs(point.getLatitude()) <= 90
            && Math.abs(point.getLongitude()) <= 180;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Name form used for comparisons: NFKC, lower case, combining marks, straight quotes, geresh
     * and gershayim removed, punctuation and dashes turned into spaces, and runs of spaces
     * collapsed. Example: "Tel-Aviv  Yafo" becomes "tel aviv yafo".
     */
    private static String key(String value) {
        return Normalizer.normalize(clean(value), Normalizer.Form.NFKC)
            .toLowerCase(Locale.ROOT).replaceAll("[\\p{M}'\"׳״]", "")
            .replaceAll("[\\p{Punct}\\p{Pd}]", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Two empty keys never count as the same name.
     */
    private static boolean sameName(String left, String right) {
        String leftKey = key(left);
        String rightKey = key(right);
        return !leftKey.isEmpty() && leftKey.equals(rightKey);
    }

    /**
     * Writes every standalone kiryat token in its two-yod form, so both spellings compare equal.
     */
    private static String cityKey(String value) {
        return KIRYAT_TOKEN.matcher(key(value)).replaceAll("קריית");
    }

    /**
     * Two empty keys never count as the same city.
     */
    private static boolean sameCityName(String left, String right) {
        String leftKey = cityKey(left);
        String rightKey = cityKey(right);
        return !leftKey.isEmpty() && leftKey.equals(rightKey);
    }

    /**
     * Only city lists are filtered. When the typed key is kiryat alone or kiryat followed by a
     * space, only labels whose key starts with the typed key remain; any other text keeps every
     * item.
     */
    private static List<Item> matchingCityPrefix(List<Item> items, Kind kind, String query) {
        if (kind != Kind.CITY) return items;
        List<Item> result = new ArrayList<>();
        for (Item item : items) {
            if (matchesCityPrefix(item.label, query)) result.add(item);
        }
        return result;
    }

    private static boolean matchesCityPrefix(String label, String query) {
        String querySearchKey = cityKey(query);
        if (querySearchKey.equals("קריית") || querySearchKey.startsWith("קריית ")) {
            String key = cityKey(label);
            return key.startsWith(querySearchKey);
        }
        return true;
    }

    /**
     * Keeps same-named cities with different URIs, or without URIs but at different coordinates,
     * apart in the dedup maps.
     */
    private static String cityPositionKey(Item item) {
        if (!item.uri.isEmpty()) return "|" + item.uri;
        if (!valid(item.point)) return "";
        return "|" + item.point.getLatitude() + "," + item.point.getLongitude();
    }

    /**
     * Text without a kiryat token comes back alone, trimmed; with one, the list holds the text
     * with every such token in the two-yod spelling and then in the one-yod spelling, so both
     * spellings get searched.
     */
    static List<String> cityQueryVariants(String value) {
        String query = clean(value);
        if (!KIRYAT_TOKEN.matcher(query).find()) return Collections.singletonList(query);
        String singular = KIRYAT_TOKEN.matcher(query).replaceAll("קריית");
        List<String> variants = new ArrayList<>();
        variants.add(singular);
        variants.add(KIRYAT_TOKEN.matcher(singular).replaceAll("קרית"));
        return Collections.unmodifiableList(variants);
    }

    /**
     * An item is skipped as a duplicate when an existing one has the same city name, no
     * conflicting country, and either the same non-empty URI or equal subtitle keys with points
     * not known to lie more than 10 m apart. A resolved duplicate replaces an unresolved one in
     * place, keeping its position.
     */
    static void addUniqueCity(List<Item> target, Item item) {
        for (int index = 0; index < target.size(); index++) {
            Item existing = target.get(index);
            if (!sameCityName(existing.label, item.label)) continue;
            if (!existing.country.isEmpty() && !item.country.isEmpty()
                    && !existing.country.equalsIgnoreCase(item.country)) continue;
            if (!existing.uri.isEmpty() && existing.uri.equals(item.uri)
                    || (cityKey(existing.subtitle).equals(cityKey(item.subtitle))
                    && !(valid(existing.point) && valid(item.point)
                    && distance(existing.point, item.point) > 10.0))) {
                if (item.resolved && !existing.resolved) target.set(index, item);
                return;
            }
        }
        target.add(item);
    }

    /**
     * Lower case with all whitespace removed, so "12 A" and "12a" give the same key.
     */
    private static String houseKey(String value) {
        return Normalizer.normalize(clean(value), Normalizer.Form.NFKC)
            .toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
    }

    /**
     * Forbidden and unauthorized both map to forbidden; any error type not listed becomes unknown.
     */
    private static String code(com.yandex.runtime.Error error) {
        if (error instanceof ForbiddenError || error instanceof UnauthorizedError) return "forbidden";
        if (error instanceof NetworkError) return "network";
        if (error instanceof NotFoundError) return "not_found";
        return "unknown";
    }

    /**
     * Starts a new operation: new generation, everything in flight cancelled, and all results, the
     * deadline and the error cleared. Status is left for the caller to set.
     */
    private void begin() {
        invalidate();
        addressDeadline = 0L;
        results = Collections.emptyList();
        addressResults = Collections.emptyList();
        resolvedItem = null;
        destination = null;
        errorCode = "";
    }

    /**
     * Cancels the finished request, then publishes an unmodifiable copy so later changes to the
     * source list cannot leak out.
     */
    private void completeResults(List<Item> items) {
        finish();
        results = Collections.unmodifiableList(new ArrayList<>(items));
        status = Status.RESULTS;
        errorCode = "";
        changed();
    }

    /**
     * Ends the current request without changing generation: bumps requestSerial so pending replies
     * are ignored, removes the timeout, cancels the platform lookup, and resets or cancels the
     * MapKit sessions. Fields are cleared before the sessions are touched, and exceptions from
     * reset or cancel are swallowed so cleanup never aborts the caller.
     */
    private void finish() {
        requestSerial++;
        stopTimeout();
        SuggestSession oldSuggest = suggestSession;
        Session oldSearch = searchSession;
        GuardPlatformGeocoder.Request oldPlatformRequest = platformRequest;
        if (oldPlatformRequest != null) {
            oldPlatformRequest.cancel();
            platformRequest = null;
        }
        suggestSession = null;
        suggestListener = null;
        searchSession = null;
        searchListener = null;
        if (oldSuggest != null) try { oldSuggest.reset(); } catch (RuntimeException ignored) {}
        if (oldSearch != null) try { oldSearch.cancel(); } catch (RuntimeException ignored) {}
    }

    /**
     * Invalidates first so nothing from the failed operation can land later and replace the error.
     */
    private void fail(String code) {
        invalidate();
        status = Status.ERROR;
        errorCode = code;
        changed();
    }

    private void changed() {
        if (!destroyed && listener != null) listener.changed();
    }

    /**
     * Runs a callback on the main thread, inline when already there, and only while not destroyed
     * and the token still equals generation; a RuntimeException inside becomes ERROR with unknown.
     */
    private void deliver(long token, Runnable action) {
        Runnable safeAction = () -> {
            if (destroyed || token != generation) return;
            try {
                action.run();
            } catch (RuntimeException error) {
                fail("unknown");
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) safeAction.run();
        else handler.post(safeAction);
    }

    /**
     * The serial is checked when the action runs, after any post, so a request superseded while
     * the post waited is dropped.
     */
    private void deliverRequest(long token, long serial, Runnable action) {
        deliver(token, () -> {
            if (serial == requestSerial) action.run();
        });
    }

    /**
     * Replaces any pending timeout with one that fails with timeout after 25 s, or earlier when
     * the address deadline is closer, but never under 1 ms; it fires only if the same request is
     * still current. Example: 10 s left before the deadline gives a 10 s timeout, and a passed
     * deadline gives 1 ms.
     */
    private void armTimeout(long token, long serial, Failure onFailure) {
        stopTimeout();
        timeout = () -> {
            if (!destroyed && token == generation && serial == requestSerial)
                onFailure.failed("timeout");
        };
        long delay = 25_000L;
        if (addressDeadline > 0L) {
            delay = Math.max(1L, Math.min(delay,
                addressDeadline - SystemClock.uptimeMillis()));
        }
        handler.postDelayed(timeout, delay);
    }

    private void stopTimeout() {
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            timeout = null;
        }
    }

    /**
     * Makes every callback of the current operation stale, then cancels its request.
     */
    private void invalidate() {
        generation++;
        finish();
    }

    /**
     * Drops whatever is running or shown and returns to IDLE; unlike destroy(), the controller can
     * be used again afterwards.
     */
    void cancel() {
        if (destroyed) return;
        begin();
        status = Status.IDLE;
        changed();
    }

    /**
     * Permanent: afterwards every entry point does nothing and no listener call is made.
     * removeCallbacksAndMessages(null) drops every pending timeout and posted callback.
     */
    void destroy() {
        if (destroyed) return;
        destroyed = true;
        invalidate();
        manager = null;
        results = Collections.emptyList();
        addressResults = Collections.emptyList();
        resolvedItem = null;
        destination = null;
        handler.removeCallbacksAndMessages(null);
    }
}
