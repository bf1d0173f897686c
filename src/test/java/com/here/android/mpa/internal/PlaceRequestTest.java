/*
 * Runs PlaceRequestImpl against TestSupport's services, looking places up by id or by a reference,
 * and checks the answers and error codes that reach a ResultListener. Every test reuses the one
 * Answer field and waits until its error is set. Every completion sets the error, including a
 * successful one.
 */
package com.here.android.mpa.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.Place;
import com.here.android.mpa.search.ResultListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaceRequestTest {
    private static final String GATE_ID = "276u33db-8097f3194e4b411081b761ea9a366776";

    /** Held strongly here, since requests hold their listener weakly. */
    private final Answer answer = new Answer();

    static class Answer implements ResultListener<Place> {
        /**
         * Volatile because the callback writes these while the test thread polls them.
         */
        volatile Place place;
        volatile ErrorCode error;

        @Override
        public void onCompleted(Place data, ErrorCode error) {
            this.place = data;
            this.error = error;
        }
    }

    @Before
    public void setUp() {
        TestSupport.services();
    }

    private Answer fetch(PlaceRequestImpl request) {
        // NONE from execute only means the request started; the result arrives later through
        // onCompleted.
        assertEquals(ErrorCode.NONE, request.execute(answer));
        // The error field is the completion signal, because a successful answer sets it to NONE.
        TestSupport.until("place answer", () -> answer.error != null);
        return answer;
    }

    @Test
    public void placeByIdIsReadableThroughPlace() {
        Place place = fetch(new PlaceRequestImpl(GATE_ID)).place;

        assertEquals(ErrorCode.NONE, answer.error);
        assertEquals(GATE_ID, place.getPlaceId());
        assertEquals("Brandenburger Tor", place.getName());
        assertEquals(52.51628, place.getLocation().getCoordinate().getLatitude(), 1e-9);
        assertEquals("pBT0001", place.getReference("sharing"));
    }

    @Test
    public void placeByLookupOfAReference() {
        // Looks the place up by a reference of type sharing instead of by its id.
        Place place = fetch(new PlaceRequestImpl("sharing", "pHBF002")).place;

        assertEquals("Berlin Hauptbahnhof", place.getName());
    }

    @Test
    public void unknownIdAndMissingCredentialsGiveTheirErrors() {
        fetch(new PlaceRequestImpl("no-such-place"));
        assertNull(answer.place);
        assertEquals(ErrorCode.INVALID_PARAMETER, answer.error);

        // Cleared so the wait below is for the second answer, not the first.
        answer.error = null;
        // An empty app token makes the same id fail with UNAUTHORIZED instead of returning the
        // place.
        MapSettings.getDefaultInstance().set(MapSettings.APP_TOKEN_KEY, "");
        fetch(new PlaceRequestImpl(GATE_ID));
        assertNull(answer.place);
        assertEquals(ErrorCode.UNAUTHORIZED, answer.error);
    }
}
