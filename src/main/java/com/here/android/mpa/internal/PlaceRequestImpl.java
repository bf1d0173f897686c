/*
 * Runs one place request on top of BaseRequest, by place id or by lookup id and key, and the
 * constructor picks the request kind. startRequest builds a PlaceTask for that kind, gives it the
 * inherited parameters and starts it. The task's success and error callbacks post the listener
 * notification through ThreadUtils. The listener is held only through a weak reference, so a
 * collected listener is skipped silently. cancelRequest cancels the task if one was started.
 */
package com.here.android.mpa.internal;

import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.Place;
import com.here.android.mpa.search.PlaceRequest;
import com.here.android.mpa.search.ResultListener;

import java.lang.ref.WeakReference;

public class PlaceRequestImpl extends BaseRequest<Place> {

  static {
    ClassRegistry.register(PlaceRequest.class);
  }

  private static ObjectRegistry<PlaceRequest, PlaceRequestImpl> requestToInternal;
  private static FromInternalConverter<PlaceRequest, PlaceRequestImpl> internalToRequest;

  public static void setConverters(ObjectRegistry<PlaceRequest, PlaceRequestImpl> requestToInternalParam, FromInternalConverter<PlaceRequest, PlaceRequestImpl> internalToRequestParam) {
    requestToInternal = requestToInternalParam;
    internalToRequest = internalToRequestParam;
  }

  static PlaceRequest toRequest(PlaceRequestImpl placeRequest) {
    return (placeRequest == null) ? null : internalToRequest.convert(placeRequest);
  }

  private String lookupId;
  private String lookupKey;

  /**
   * Stores the id in the inherited id field; lookupId and lookupKey stay null for this kind.
   */
  public PlaceRequestImpl(String id) {
    super(RequestType.Kind.PLACE);
    this.id = id;
  }

  /**
   * Leaves the inherited id untouched; the lookup pair identifies the place instead.
   */
  public PlaceRequestImpl(String lookupId, String lookupKey) {
    super(RequestType.Kind.PLACES_LOOKUP);
    this.lookupId = lookupId;
    this.lookupKey = lookupKey;
  }

  /**
   * Reports no error here, whatever the outcome of the task.
   */
  @Override
  ErrorCode getErrorCode() {
    return ErrorCode.NONE;
  }

  /**
   * Stays null until startRequest runs; a later start replaces it, so cancelRequest reaches only
   * the latest task.
   */
  private PlaceTask<Place> placeTask = null;

  @Override
  void startRequest(final WeakReference<ResultListener<Place>> weakReference) {
    // Lookup tasks are built without an id and get the lookup pair through setLookup before start.
    if (requestKind == RequestType.Kind.PLACES_LOOKUP) {
      placeTask = new PlaceTask<Place>(requestKind) {
        @Override
        protected void onSuccess(final Place place) {
          // The listener is read at callback time; if it has been collected, nothing is posted.
          final ResultListener<Place> resultListener = weakReference.get();
          if (resultListener != null) {
            // Notification runs in the Runnable handed to ThreadUtils.post, not inside the task
            // callback itself.
            ThreadUtils.post(new Runnable() {
              @Override
              public void run() {
                PlaceRequestImpl.this.notifyListener(resultListener, place, ErrorCode.NONE);
              }
            });
          }
        }

        @Override
        protected void onError(final Task<Void, Place>.Failure failure) {
          final ResultListener<Place> resultListener = weakReference.get();
          if (resultListener != null) {
            ThreadUtils.post(new Runnable() {
              @Override
              public void run() {
                // On failure, the result is null and the error code comes from the task's failure.
                PlaceRequestImpl.this.notifyListener(resultListener, null, failure.getErrorCode());
              }
            });
          }
        }
      };
      placeTask.setLookup(lookupId, lookupKey);
    } else {
      // The id branch passes the inherited id straight to the task.
      placeTask = new PlaceTask<Place>(requestKind, id) {
        @Override
        protected void onSuccess(final Place place) {
          final ResultListener<Place> resultListener = weakReference.get();
          if (resultListener != null) {
            ThreadUtils.post(new Runnable() {
              @Override
              public void run() {
                PlaceRequestImpl.this.notifyListener(resultListener, place, ErrorCode.NONE);
              }
            });
          }
        }

        @Override
        protected void onError(final Task<Void, Place>.Failure failure) {
          final ResultListener<Place> resultListener = weakReference.get();
          if (resultListener != null) {
            ThreadUtils.post(new Runnable() {
              @Override
              public void run() {
                PlaceRequestImpl.this.notifyListener(resultListener, null, failure.getErrorCode());
              }
            });
          }
        }
      };
    }
    // Parameters are set after either branch and before start, so both task kinds see them.
    placeTask.setParameters(parameters);
    placeTask.start();
  }

  @Override
  boolean cancelRequest() {
    if (placeTask != null) {
      placeTask.cancel(true);
    }
    // Returns true whether or not a task existed.
    return true;
  }
}
