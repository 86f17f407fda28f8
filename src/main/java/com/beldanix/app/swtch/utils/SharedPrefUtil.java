/*
 * Persists the app's session and user state in two stores: MMKV's default instance holds
 * Parcelable objects (access and Clife tokens, baby list, last top notification), while two
 * private SharedPreferences files hold JSON or plain values, the user file for per-login data and
 * the app file for the device id and photo data. Getters decode what is stored and fall back to
 * defaults when nothing is there; setters overwrite and commit synchronously. getUserInfo also
 * starts a profile fetch when its last attempt is over a day old. deleteLoginData wipes the user
 * file and all of MMKV but leaves the app file alone.
 */
package com.beldanix.app.swtch.utils;

import static android.content.Context.MODE_PRIVATE;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.beldanix.app.swtch.Settings;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.AccessTokenResponse;
import com.beldanix.app.swtch.data.net.model.BabyListResponse;
import com.beldanix.app.swtch.data.net.model.BabyResponse;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.ClifeAuthResponse;
import com.beldanix.app.swtch.data.net.model.TopNotificationResponse;
import com.beldanix.app.swtch.data.net.model.Types;
import com.beldanix.app.swtch.data.net.model.UserProfileResponse;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public class SharedPrefUtil {
    static final String TAG = "SharedPrefUtil";
    /**
     * Holds device-wide values only: the device id and the per-user photo data, so deleteLoginData
     * leaves them in place.
     */
    public static final String SHARED_PREF_APP_NAME = "pigeon_app";
    /**
     * Holds per-login values; deleteLoginData empties this whole file.
     */
    public static final String SHARED_PREF_USER_NAME = "pigeon_app_user";
    public static final String KEY_RESERVED_NOTIFICATION = "reserved_notifications";
    public static final String KEY_RESERVED_TOP_NOTIFICATION = "reserved_top_notifications";
    public static final String KEY_IS_AGREED = "is_agreed";
    public static final String KEY_IS_TUTORIAL_SHOWN = "is_tutorial_shown";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_PHOTO_DATA = "photo_data";
    public static final String KEY_LOGIN_INFO = "login_info";
    public static final String KEY_USER_INFO = "user_info";
    /**
     * This key and the clife, baby list and last top notification keys name MMKV entries, not
     * SharedPreferences entries.
     */
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_CLIFE_TOKEN = "clife_token";
    public static final String KEY_CURRENT_BABY_ID = "current_baby_id";
    public static final String KEY_CURRENT_BABY_INFO_LIST = "baby_info_list";
    public static final String KEY_LAST_TOP_NOTIFICATION = "last_top_notification";
    public static final String KEY_LAST_COLUMN_MODIFIED = "last_column_modified";

    /**
     * Time of the last profile refresh attempt in this process. It is null until the first
     * getUserInfo call and is not persisted, so each process start allows a fresh attempt.
     */
    private static DateTime userInfoRefreshedAt;

    /**
     * Decodes the stored token from MMKV. Null means no token was saved or MMKV was cleared, and
     * isLoggedIn treats that as logged out.
     */
    public static AccessToken getAccessToken() {
        AccessToken token = MMKV.defaultMMKV().decodeParcelable(KEY_ACCESS_TOKEN, AccessToken.class, null);
        if (token == null) {
            Log.d("ysk-ok", "get token-> token is null !!!");
        } else {
            Log.d("ysk-ok", "get token-> token found");
        }
        return token;
    }

    /**
     * Overwrites the stored token. The object is flattened with AccessToken.writeToParcel, so its
     * field order must match the Parcel constructor.
     */
    public static void setAccessToken(AccessToken value) {
        MMKV.defaultMMKV().encode(KEY_ACCESS_TOKEN, value);
        Log.d("ysk-ok", "save token");
    }

    /**
     * Token pair as persisted through MMKV; all four fields keep the strings received, and the
     * expiry times are never parsed.
     */
    public static class AccessToken implements Parcelable {
        private String token;
        private String expiryTime;
        private String refreshToken;
        private String refreshExpiryTime;

        public AccessToken(AccessTokenResponse value) {
            this.setToken(value.token);
            this.setExpiryTime(value.expiryTime);
            this.setRefreshToken(value.refreshToken);
            this.setRefreshExpiryTime(value.refreshExpiryTime);
        }

        public String getToken() {
            // Maps a missing token to an empty string; the other getters can return null.
            return this.token == null ? "" : this.token;
        }

        public String getExpiryTime() {
            return this.expiryTime;
        }

        public String getRefreshToken() {
            return this.refreshToken;
        }

        public String getRefreshExpiryTime() {
            return this.refreshExpiryTime;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public void setExpiryTime(String expiryTime) {
            this.expiryTime = expiryTime;
        }

        public void setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
        }

        public void setRefreshExpiryTime(String refreshExpiryTime) {
            this.refreshExpiryTime = refreshExpiryTime;
        }

        @Override
        public String toString() {
            return "AccessToken{" +
                    "token='" + token + '\'' +
                    ", expiryTime='" + expiryTime + '\'' +
                    ", refreshToken='" + refreshToken + '\'' +
                    ", refreshExpiryTime='" + refreshExpiryTime + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the four strings in a fixed order that the Parcel constructor reads back one
            // for one. Adding a field means changing both, and entries already in MMKV keep the
            // old layout.
            dest.writeString(this.token);
            dest.writeString(this.expiryTime);
            dest.writeString(this.refreshToken);
            dest.writeString(this.refreshExpiryTime);
        }

        protected AccessToken(Parcel in) {
            this.token = in.readString();
            this.expiryTime = in.readString();
            this.refreshToken = in.readString();
            this.refreshExpiryTime = in.readString();
        }

        public static final Creator<AccessToken> CREATOR = new Creator<AccessToken>() {
            @Override
            public AccessToken createFromParcel(Parcel source) {
                return new AccessToken(source);
            }

            @Override
            public AccessToken[] newArray(int size) {
                return new AccessToken[size];
            }
        };
    }

    /**
     * Same MMKV pattern as getAccessToken, for the Clife authentication response.
     */
    public static ClifeAuthResponse getClifeToken() {
        ClifeAuthResponse token = MMKV.defaultMMKV().decodeParcelable(KEY_CLIFE_TOKEN, ClifeAuthResponse.class, null);
        if (token == null) {
            Log.d("ysk-ok", "get clife_token-> token is null !!!");
        } else {
            Log.d("ysk-ok", "get clife_token-> token found");
        }
        return token;
    }

    public static void setClifeToken(ClifeAuthResponse value) {
        MMKV.defaultMMKV().encode(KEY_CLIFE_TOKEN, value);
        Log.d("ysk-ok", "setClifeToken");
    }

    public static class LoginInfo {
        public String id;
        public String pw;
    }

    public static class UserInfo {
        public String id = null;
        public Integer age;
        public Boolean showLoginId;
        public String country;
        public Types.HeightUnit heightUnit;
        public Types.WeightUnit weightUnit;
        public Types.QuantityUnit quantityUnit;

        /**
         * Defaults for a user with no stored profile: age 25, no id, and location and units from
         * Settings. Gson uses this no-arg constructor, so these become the values of any field
         * absent from the stored JSON.
         */
        public UserInfo() {
            this.age = 25;
            this.country = Settings.defaultLocation.getCode();
            this.heightUnit = Settings.defaultHeightUnit;
            this.weightUnit = Settings.defaultWeightUnit;
            this.quantityUnit = Settings.defaultQuantityUnit;
        }

        /**
         * Copies every profile field as returned, nulls included; getUserInfo later replaces null
         * units with defaults.
         */
        public UserInfo(UserProfileResponse value) {
            this.id = value.id;
            this.age = value.age;
            this.showLoginId = value.showLoginId;
            this.country = value.country;
            this.heightUnit = value.heightUnit;
            this.weightUnit = value.weightUnit;
            this.quantityUnit = value.quantityUnit;
        }
    }

    /**
     * Only checks that a token exists in MMKV; the expiry times are not compared.
     */
    public static boolean isLoggedIn() {
        return getAccessToken() != null;
    }

    /**
     * Baby entry cached in MMKV inside a BabyInfoList.
     */
    public static class BabyInfo implements Parcelable {
        public String babyId;
        public String nickname;
        public DateTime birthday;
        public DateTime estimatedBirthday;
        public Types.Gender gender;

        public BabyInfo(BabyResponse response) {
            this.babyId = response.id;
            this.nickname = response.nickname;

            if (response.birthday != null) {
                this.birthday = response.birthday;
            }
            this.gender = Types.Gender.valueOf(response.gender);
        }

        /**
         * Prefers the actual birthday and falls back to estimatedBirthday; if both are null the
         * result is null.
         */
        public DateTime getBirthday() {
            if (birthday != null) {
                return birthday;
            } else {
                return estimatedBirthday;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.babyId);
            dest.writeString(this.nickname);
            // DateTime values go through Java serialization; a null is written as such and read
            // back as null.
            dest.writeSerializable(birthday);
            dest.writeSerializable(estimatedBirthday);
            // Stores the enum ordinal, with -1 for null. The reader indexes values() with it, so
            // reordering or inserting Gender constants changes how entries already in MMKV decode.
            dest.writeInt(this.gender == null ? -1 : this.gender.ordinal());
        }

        /**
         * Reads the fields in exactly the order writeToParcel wrote them.
         */
        protected BabyInfo(Parcel in) {
            this.babyId = in.readString();
            this.nickname = in.readString();
            this.birthday = (DateTime) in.readSerializable();
            this.estimatedBirthday = (DateTime) in.readSerializable();
            int tmpGender = in.readInt();
            this.gender = tmpGender == -1 ? null : Types.Gender.values()[tmpGender];
        }

        public static final Creator<BabyInfo> CREATOR = new Creator<BabyInfo>() {
            @Override
            public BabyInfo createFromParcel(Parcel source) {
                return new BabyInfo(source);
            }

            @Override
            public BabyInfo[] newArray(int size) {
                return new BabyInfo[size];
            }
        };
    }

    /**
     * Wrapper that lets a whole baby list be stored as one MMKV Parcelable.
     */
    public static class BabyInfoList implements Parcelable {
        public List<BabyInfo> list = new ArrayList<>();

        public BabyInfoList() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(this.list);
        }

        protected BabyInfoList(Parcel in) {
            // Rebuilds each element through BabyInfo.CREATOR, matching writeTypedList.
            this.list = in.createTypedArrayList(BabyInfo.CREATOR);
        }

        public static final Creator<BabyInfoList> CREATOR = new Creator<BabyInfoList>() {
            @Override
            public BabyInfoList createFromParcel(Parcel source) {
                return new BabyInfoList(source);
            }

            @Override
            public BabyInfoList[] newArray(int size) {
                return new BabyInfoList[size];
            }
        };
    }

    /**
     * Photo lists stored as JSON in the app file under a per-user key.
     */
    public static class PhotoData {
        public ArrayList<String> photos;
        public ArrayList<String> selectedPhotos;

        /**
         * Returns up to four photos. With four or fewer, the stored list itself is returned;
         * otherwise it picks four distinct entries at random.
         */
        public ArrayList<String> getRandomPhotos() {
            if (this.photos.size() <= 4) {
                return this.photos;
            } else {
                // Works on a copy, so removing picked entries leaves photos intact and no entry is
                // picked twice.
                ArrayList<String> copy = (ArrayList<String>) this.photos.clone();
                ArrayList<String> result = new ArrayList<>();
                for (int i = 0; i < 4; i++) {
                    // With 6 photos the first index is floor(random * 6), from 0 to 5. The pick is
                    // removed, so the next draws range over 5, then 4, then 3 entries.
                    result.add(copy.remove((int) Math.floor(Math.random() * copy.size())));
                }
                return result;
            }
        }
    }

    // user specific data
    public static String getString(Context context, String key) {
        // Reads from the user file and returns null when the key is missing.
        return context
                .getSharedPreferences(SHARED_PREF_USER_NAME, MODE_PRIVATE)
                .getString(key, null);
    }

    public static void setString(Context context, String key, String value) {
        SharedPreferences.Editor sp = context
                .getSharedPreferences(SHARED_PREF_USER_NAME, MODE_PRIVATE)
                .edit();
        sp.putString(key, value);
        // commit writes synchronously, so the value is on disk when this returns.
        sp.commit();
    }

    /**
     * Logs out locally: empties the user preferences file and all data in MMKV's default instance.
     * The app file keeps the device id and photo data.
     */
    public static void deleteLoginData(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_USER_NAME, MODE_PRIVATE).edit();
        editor.remove(KEY_USER_INFO);
        editor.remove(KEY_LOGIN_INFO);
        editor.remove(KEY_ACCESS_TOKEN);
        editor.remove(KEY_LAST_TOP_NOTIFICATION);
        editor.remove(KEY_RESERVED_NOTIFICATION);
        editor.remove(KEY_RESERVED_TOP_NOTIFICATION);
        editor.remove(KEY_LAST_COLUMN_MODIFIED);
        // clear empties every key in this file, which also covers the removes above; on commit
        // SharedPreferences applies clear first, whatever the call order.
        editor.clear();
        editor.commit();

        // Drops the tokens, the baby list and the last top notification, which live in MMKV rather
        // than in the user file.
        MMKV.defaultMMKV().clearAll();
    }

    /**
     * Parses the stored JSON list on every call and scans it linearly. With nothing stored, the
     * default literal yields an empty list and the answer is false.
     */
    public static boolean isNotificationReserved(Context context, int primaryKey) {
        Gson gson = (new GsonBuilder()).setLenient().create();
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_USER_NAME, MODE_PRIVATE);
        ReservedNotificationList result = gson.fromJson(pref.getString(KEY_RESERVED_NOTIFICATION, "{list:[]}"), ReservedNotificationList.class);

        for (ReservedNotification item : result.list) {
            if (item.primaryKey == primaryKey) {
                return true;
            }
        }

        return false;
    }

    /**
     * Appends the key only once: a key already present returns early, so the list holds no
     * duplicates.
     */
    public static void addNotificationReserved(Context context, int primaryKey) {
        if (isNotificationReserved(context, primaryKey)) {
            return;
        }
        Gson gson = (new GsonBuilder()).setLenient().create();

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_USER_NAME, MODE_PRIVATE);
        ReservedNotificationList result = gson.fromJson(pref.getString(KEY_RESERVED_NOTIFICATION, "{list:[]}"), ReservedNotificationList.class);

        // The whole list is serialized again and replaces the stored string.
        result.list.add(new ReservedNotification(primaryKey));

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_RESERVED_NOTIFICATION, gson.toJson(result));
        editor.commit();
    }

    /**
     * Same as isNotificationReserved, against the separate top-notification list.
     */
    public static boolean isTopNotificationReserved(Context context, int primaryKey) {
        Gson gson = (new GsonBuilder()).setLenient().create();
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_USER_NAME, MODE_PRIVATE);
        ReservedNotificationList result = gson.fromJson(pref.getString(KEY_RESERVED_TOP_NOTIFICATION, "{list:[]}"), ReservedNotificationList.class);

        for (ReservedNotification item : result.list) {
            if (item.primaryKey == primaryKey) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same as addNotificationReserved, for the top-notification list.
     */
    public static void addTopNotificationReserved(Context context, int primaryKey) {
        if (isTopNotificationReserved(context, primaryKey)) {
            return;
        }
        Gson gson = (new GsonBuilder()).setLenient().create();

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_USER_NAME, MODE_PRIVATE);
        ReservedNotificationList result = gson.fromJson(pref.getString(KEY_RESERVED_TOP_NOTIFICATION, "{list:[]}"), ReservedNotificationList.class);

        result.list.add(new ReservedNotification(primaryKey));

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_RESERVED_TOP_NOTIFICATION, gson.toJson(result));
        editor.commit();
    }

    /**
     * Removing the key resets the list, since later reads fall back to the empty default.
     */
    public static void removeReservedTopNotifications(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_USER_NAME, MODE_PRIVATE).edit();
        editor.remove(KEY_RESERVED_TOP_NOTIFICATION);
        editor.commit();
    }


    /**
     * Same reset for the regular reserved-notification list.
     */
    public static void removeReservedNotifications(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_USER_NAME, MODE_PRIVATE).edit();
        editor.remove(KEY_RESERVED_NOTIFICATION);
        editor.commit();
    }

    /**
     * Returns null only when no baby list, or an empty one, is stored. An unknown or missing
     * current id falls back to the first baby, which is then saved as current, so later calls
     * match it by id.
     */
    public static BabyInfo getCurrentBabyInfo(Context context) {
        List<BabyInfo> babyInfoList = getBabyInfoList(context);
        if (babyInfoList == null || babyInfoList.isEmpty()) {
            return null;
        }
        BabyInfo result = null;

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_USER_NAME, MODE_PRIVATE);
        // Only the id is stored; the matching entry comes from the MMKV baby list.
        String currentId = sharedPreferences.getString(KEY_CURRENT_BABY_ID, null);

        if (currentId != null) {
            // The loop has no break, so if two entries share the id the last one wins.
            for (BabyInfo item : babyInfoList) {
                if (item.babyId.equals(currentId)) {
                    result = item;
                }
            }
        }

        if (result == null) {
            result = babyInfoList.get(0);
            setCurrentBabyInfo(context, result);
        }

        return result;
    }

    /**
     * Stores only babyId, and value must not be null. If the id later drops out of the baby list,
     * getCurrentBabyInfo replaces it with the first baby.
     */
    public static void setCurrentBabyInfo(Context context, BabyInfo value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_USER_NAME, MODE_PRIVATE).edit();

        editor.putString(KEY_CURRENT_BABY_ID, value.babyId);

        editor.commit();
    }

    /**
     * Returns the stored profile with unit defaults filled in, and may also start a profile fetch.
     * It is synchronized so concurrent callers cannot both see a stale timestamp and start two
     * fetches.
     */
    public synchronized static UserInfo getUserInfo(Context context) {
        if (userInfoRefreshedAt == null || userInfoRefreshedAt.isBefore(DateTime.now().minusDays(1))) {
            // The timestamp is set before the request, so a failed fetch is not retried until
            // another day has passed.
            userInfoRefreshedAt = DateTime.now();

            // With no token no request is made, yet the timestamp still blocks another attempt for
            // a day.
            if (SharedPrefUtil.isLoggedIn()) {
                APIManager apiManager = new APIManager(context);

                apiManager.getProfile(new APIManager.ApiCallback<BaseResponse<UserProfileResponse>>() {
                    @Override
                    public void onError(String code, String message) {
                        if (!StringUtils.isEmpty(message)) {
                            ToastUtils.showShort(message);
                        }
                    }

                    @Override
                    public void onSucceed(BaseResponse<UserProfileResponse> response) {
                        // A successful fetch overwrites the stored profile through setUserInfo, so
                        // later reads see it.
                        SharedPrefUtil.setUserInfo(context, new UserInfo(response.data));
                    }
                });
            }
        }

        // These three unit adapters must match the ones in setUserInfo, or stored units will not
        // read back.
        Gson gson = (new GsonBuilder()).setLenient()
                .registerTypeAdapter(Types.HeightUnit.class, new Types.HeightUnit.Serializer())
                .registerTypeAdapter(Types.WeightUnit.class, new Types.WeightUnit.Serializer())
                .registerTypeAdapter(Types.QuantityUnit.class, new Types.QuantityUnit.Serializer())
                .create();
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_USER_NAME, MODE_PRIVATE);

        // With nothing stored, "{}" gives a UserInfo built by its no-arg constructor, so its
        // defaults apply.
        String jsonString = pref.getString(KEY_USER_INFO, "{}");
        Log.d(TAG, "read userInfo: " + jsonString);

        UserInfo result = gson.fromJson(jsonString, UserInfo.class);

        // Covers stored JSON that holds explicit nulls or was written from a profile without
        // units.
        if (result.quantityUnit == null) result.quantityUnit = Settings.defaultQuantityUnit;
        if (result.weightUnit == null) result.weightUnit = Settings.defaultWeightUnit;
        if (result.heightUnit == null) result.heightUnit = Settings.defaultHeightUnit;

        return result;
    }

    /**
     * Serializes the whole object with the same unit adapters as getUserInfo and commits it,
     * replacing any earlier profile.
     */
    public static void setUserInfo(Context context, UserInfo userInfo) {
        Gson gson = (new GsonBuilder()).setLenient()
                .registerTypeAdapter(Types.HeightUnit.class, new Types.HeightUnit.Serializer())
                .registerTypeAdapter(Types.WeightUnit.class, new Types.WeightUnit.Serializer())
                .registerTypeAdapter(Types.QuantityUnit.class, new Types.QuantityUnit.Serializer())
                .create();
        SharedPreferences.Editor sp = context.getSharedPreferences(SHARED_PREF_USER_NAME, MODE_PRIVATE).edit();

        String jsonString = gson.toJson(userInfo);
        Log.d(TAG, "write userInfo: " + jsonString);

        sp.putString(KEY_USER_INFO, jsonString);
        sp.commit();
    }

    /**
     * Returns the last saved top notification from MMKV, or null before the first save or after
     * logout.
     */
    public static TopNotificationResponse getLastTopNotification() {
        TopNotificationResponse topNotificationResponse = MMKV.defaultMMKV().decodeParcelable(KEY_LAST_TOP_NOTIFICATION, TopNotificationResponse.class, null);
        if (topNotificationResponse == null) {
            Log.d("ysk-ok", "getLastTopNotification-> topNotificationResponse is null !!!");
        } else {
            Log.d("ysk-ok", "getLastTopNotification->" + topNotificationResponse.toString());
        }
        return topNotificationResponse;
    }

    /**
     * value must not be null, because the log line reads its lastCheckedAt.
     */
    public static void setLastTopNotification(TopNotificationResponse value) {
        MMKV.defaultMMKV().encode(KEY_LAST_TOP_NOTIFICATION, value);
        Log.d("ysk-ok", "save LastTopNotification->" + value.lastCheckedAt);
    }

    /**
     * The returned list belongs to the decoded object, so changes to it are not saved unless the
     * list is encoded again.
     */
    public static List<BabyInfo> getBabyInfoList(Context context) {
        BabyInfoList babyInfoList = MMKV.defaultMMKV().decodeParcelable(KEY_CURRENT_BABY_INFO_LIST, BabyInfoList.class, null);
        if (babyInfoList == null) {
            Log.d("ysk-ok", "getBabyInfoList-> BabyInfoList is null !!!");
            return null;
        } else {
            Log.d("ysk-ok", "getBabyInfoList->" + babyInfoList.toString());
            return babyInfoList.list;
        }
    }

    /**
     * Replaces the whole cached list with the babies in the response, in response order. The
     * stored current id is left as it is.
     */
    public static void setBabyInfoList(Context context, BaseResponse<BabyListResponse> data) {
        BabyInfoList babyInfoList = new BabyInfoList();

        for (BabyResponse baby : data.data.babies) {
            babyInfoList.list.add(new BabyInfo(baby));
        }

        MMKV.defaultMMKV().encode(KEY_CURRENT_BABY_INFO_LIST, babyInfoList);
    }

    public static PhotoData getPhotoData(Context context) {
        // The key is photo_data_ plus the user id, e.g. photo_data_abc for id abc; with no id,
        // String.format writes null and the key becomes photo_data_null. getUserInfo may also
        // start a profile fetch.
        String key = String.format("%s_%s", KEY_PHOTO_DATA, getUserInfo(context).id);
        Gson gson = (new GsonBuilder()).setLenient().create();
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_APP_NAME, MODE_PRIVATE);

        // The default JSON gives empty lists, so getRandomPhotos for a fresh user returns an empty
        // list.
        String jsonString = pref.getString(key, "{\"selectedPhotos\":[],\"photos\":[]}");
        Log.d(TAG, "read photoData: " + jsonString);

        return gson.fromJson(jsonString, PhotoData.class);
    }

    public static void setPhotoData(Context context, PhotoData photoData) {
        // Uses the same per-user key as getPhotoData, so getUserInfo must return the same id at
        // both calls for the data to match.
        String key = String.format("%s_%s", KEY_PHOTO_DATA, getUserInfo(context).id);
        Gson gson = (new GsonBuilder()).setLenient().create();
        SharedPreferences.Editor sp = context.getSharedPreferences(SHARED_PREF_APP_NAME, MODE_PRIVATE).edit();

        Log.d(TAG, "write photoData;: " + gson.toJson(photoData));
        sp.putString(key, gson.toJson(photoData));
        sp.commit();
    }

    /**
     * Unlike the other setters, this writes to a preferences file named by the caller.
     */
    public static void setBoolean(Context context, String prefName, String key, Boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName, MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    // app specific data
    public static String getDeviceId(Context context) {
        // Lives in the app file, so the id survives deleteLoginData.
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_APP_NAME, MODE_PRIVATE);

        String value = sp.getString(KEY_DEVICE_ID, null);

        if (value == null) {
            // Two random UUIDs of 36 characters each make 72; the first 64 are kept, so the id is
            // always 64 characters long.
            value = (UUID.randomUUID().toString() + UUID.randomUUID().toString()).substring(0, 64);

            SharedPreferences.Editor editor = sp.edit();
            editor.putString(KEY_DEVICE_ID, value);

            editor.commit();
        }

        return value;
    }

    /**
     * Element of the reserved lists, serialized by Gson as {"primaryKey":n}.
     */
    public static class ReservedNotification {
        public Integer primaryKey;

        public ReservedNotification(Integer primaryKey) {
            this.primaryKey = primaryKey;
        }
    }

    /**
     * Root object of the JSON under both reserved-notification keys; the initializer gives an
     * empty list when the JSON has no list field.
     */
    public static class ReservedNotificationList {
        public List<ReservedNotification> list = new ArrayList<>();
    }
}
