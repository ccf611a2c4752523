/*
 * Builds the body of an API request that reports an action taken on a guest record, and tells a
 * listener when that request succeeds. The constructor hands the record's action resource to
 * ApiRequest, so the record must already carry one. buildRequestBody picks the fields for a map
 * from the record's category and action name. onComplete passes only successful results on to the
 * listener, and every body ends with the current time in milliseconds.
 */
package app.guest.request;

import android.content.Context;

import androidx.annotation.NonNull;

import app.database.ActionRecord;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 提交客人操作的请求。
 */
public final class GuestBanRequest extends ApiRequest {

    private final ActionRecord guest;
    private Listener listener;

    /**
     * 提交客人操作的请求。
     *
     * @param context    上下文环境。
     * @param guest      客人。
     * @param listener   完成回调。
     */
    public GuestBanRequest(Context context, @NonNull ActionRecord guest, boolean cancelable, @NonNull Listener listener) {
        // requireNonNull throws NullPointerException here if the record has no action resource, so
        // construction fails before any request is sent.
        super(context, Objects.requireNonNull(guest.getActionResource()), cancelable);
        this.guest = guest;
        this.listener = listener;
    }

    @Override
    protected void onComplete() {
        // A failed request calls nothing, so the listener is never told about failures.
        if (getSuccess()) {
            listener.onComplete();
        }
    }

    @NonNull
    @Override
    public Object buildRequestBody() {
        Map<String, Object> map = new HashMap<>();


        // The category match ignores case, so "manual" also matches; a category that is neither
        // Manual nor Scan gives a body holding only the timestamp.
        if ("Manual".equalsIgnoreCase(guest.getCategory())) {

            if (Objects.equals(guest.getActionName(), "admit")) {
                map.put("manual", true);
            }
            // A count of zero or less is left out rather than sent as zero.
            if (guest.getCount() > 0) {
                map.put("count", guest.getCount());
            }
            map.put("gender", guest.getGender());

            if (Objects.equals(guest.getActionName(), "out")) {
                map.put("saveFirebase", true);
            }

        }

        if ("Scan".equalsIgnoreCase(guest.getCategory())) {

            // For scans, every action except endban sends the identity fields; optional fields are
            // added only when non-empty or positive, so a zip of 0 is omitted.
            if (!Objects.equals(guest.getActionName(), "endban")){
                if (Objects.equals(guest.getActionName(), "admit")) {
                    map.put("manual", false);
                }
                map.put("firstName", guest.getFirstName());
                map.put("lastName", guest.getLastName());
                map.put("license", guest.getLicense());
                if (guest.getGender().length() > 0) {
                    map.put("gender", guest.getGender());
                }
                if (guest.getZip() > 0) {
                    map.put("zip", guest.getZip());
                }
                if (guest.getAddress().length() > 0) {
                    map.put("address", guest.getAddress());
                }
                if (guest.getCity().length() > 0) {
                    map.put("city", guest.getCity());
                }
                if (guest.getState().length() > 0) {
                    map.put("state", guest.getState());
                }
                if (guest.getCountry().length() > 0) {
                    map.put("country", guest.getCountry());
                }
                if (guest.getPhone() > 0) {
                    map.put("phone", guest.getPhone());
                }

                if (guest.getBirthday() > 0) {
                    map.put("birthday", guest.getBirthday());
                }


                // Only the deny and ban actions send the record's description as the reason.
                if (Objects.equals(guest.getActionName(), "deny")
                        ||Objects.equals(guest.getActionName(), "ban")){
                    map.put("reason", guest.getDescription());
                }
            }
            if (Objects.equals(guest.getActionName(), "endban")){
                map.put("", guest.getEntryId());
            }
        }



        // This is added last and in every case, so it is also the only field for categories that
        // match neither branch.
        map.put("timestamp", System.currentTimeMillis());
        return map;
    }

    /**
     * 请求成功后的回调。
     */
    public interface Listener {
        void onComplete();
    }
}
