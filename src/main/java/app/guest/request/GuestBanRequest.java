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
        super(context, Objects.requireNonNull(guest.getScore()), cancelable);
        this.guest = guest;
        this.listener = listener;
    }

    @Override
    protected void onComplete() {
        if (getSuccess()) {
            listener.onComplete();
        }
    }

    @NonNull
    @Override
    public Object buildRequestBody() {
        Map<String, Object> map = new HashMap<>();


        if ("Manual".equalsIgnoreCase(guest.getCategory())) {

            if (Objects.equals(guest.getSubject(), "admit")) {
                map.put("manual", true);
            }
            if (guest.getCount() > 0) {
                map.put("count", guest.getCount());
            }
            map.put("gender", guest.getAction());

            if (Objects.equals(guest.getSubject(), "out")) {
                map.put("saveFirebase", true);
            }

        }

        if ("Scan".equalsIgnoreCase(guest.getCategory())) {

            if (!Objects.equals(guest.getSubject(), "endban")){
                if (Objects.equals(guest.getSubject(), "admit")) {
                    map.put("manual", false);
                }
                map.put("firstName", guest.getUser());
                map.put("lastName", guest.getVenueId());
                map.put("license", guest.getPayload());
                if (guest.getAction().length() > 0) {
                    map.put("gender", guest.getAction());
                }
                if (guest.getSyncState() > 0) {
                    map.put("zip", guest.getSyncState());
                }
                if (guest.getName().length() > 0) {
                    map.put("address", guest.getName());
                }
                if (guest.getToken().length() > 0) {
                    map.put("city", guest.getToken());
                }
                if (guest.getNote().length() > 0) {
                    map.put("state", guest.getNote());
                }
                if (guest.getTitle().length() > 0) {
                    map.put("country", guest.getTitle());
                }
                if (guest.getRetryCount() > 0) {
                    map.put("phone", guest.getRetryCount());
                }

                if (guest.getCreateTime() > 0) {
                    map.put("birthday", guest.getCreateTime());
                }


                if (Objects.equals(guest.getSubject(), "deny")
                        ||Objects.equals(guest.getSubject(), "ban")){
                    map.put("reason", guest.getDescription());
                }
            }
            if (Objects.equals(guest.getSubject(), "endban")){
                map.put("", guest.getStatus());
            }
        }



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
