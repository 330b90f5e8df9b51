/*
 * Declares the Retrofit endpoints that GoChat builds into a client against httpBase() plus "/",
 * with Gson writing the request bodies and reading the answers, and each call returned as an
 * RxJava Single. Relative paths such as "login" resolve under that base. Every call except login
 * and downAssets sends the token, and every call except downAssets decodes into a Response.
 */
package fellow.gochat;

import java.util.HashMap;
import java.util.List;

import fellow.gochat.model.Cc;
import fellow.gochat.model.Hong;
import fellow.gochat.model.Message;
import fellow.gochat.model.Session;
import fellow.gochat.model.SignedInUser;
import fellow.gochat.model.SyncResponse;
import fellow.gochat.model.TradeSummary;
import fellow.gochat.model.User;

import io.reactivex.Single;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The chat server's HTTP API. The token travels in the "token" header; every answer is wrapped in
 * a {@link Response}.
 */
public interface Api {

    /**
     * Takes no token. The map goes out as one JSON object, with its keys and values as Gson writes
     * them.
     */
    @POST("login")
    Single<Response<SignedInUser>> login(@Body HashMap<String, Object> params);

    @POST("me")
    Single<Response<SignedInUser>> me(@Header("token") String token);

    @POST("logout")
    Single<Response<Object>> logout(@Header("token") String token);

    @POST("users/query")
    Single<Response<User>> queryUsers(@Header("token") String token, @Body HashMap<String, Long> params);

    @POST("users/config")
    Single<Response<User>> upConfig(@Header("token") String token, @Body HashMap<String, Object> params);

    @Multipart
    @POST("users/avatar")
    Single<Response<SignedInUser>> upAvatar(@Header("token") String token, @Part List<MultipartBody.Part> parts);

    @POST("groups/join")
    Single<Response<User>> joinGroup(@Header("token") String token, @Body HashMap<String, Object> params);

    @POST("sessions/query")
    Single<Response<List<Session>>> query(@Header("token") String token);

    @POST("sessions/single")
    Single<Response<List<Session>>> querySingleSession(@Header("token") String token, @Body HashMap<String, Long> params);

    @POST("messages/sync")
    Single<Response<SyncResponse>> sync(@Header("token") String token, @Body HashMap<String, Long> params);

    /**
     * The message is a part named "message" that keeps its RequestBody's media type. Each file in
     * the list is a further part that carries its own name.
     */
    @Multipart
    @POST("messages/send")
    Single<Response<Message>> httpSendx(@Header("token") String token, @Part("message") RequestBody message, @Part List<MultipartBody.Part> files);

    @Streaming
    @GET
    Single<ResponseBody> downAssets(@Url String url);

    @POST("red/prepare")
    Single<Response<Hong>> prepareRed(@Header("token") String token, @Body Hong red);

    @POST("red/confirm")
    Single<Response<Message>> confirmRed(@Header("token") String token, @Body Hong red);

    @POST("red/pre_unseal")
    Single<Response<Hong>> preUnseal(@Header("token") String token, @Body Cc c);

    @POST("red/unseal")
    Single<Response<Message>> unsealRed(@Header("token") String token, @Body Cc c);

    @POST("red/detail")
    Single<Response<Hong>> redDetail(@Header("token") String token, @Body Cc c);

    @POST("red/bind_ali")
    Single<Response<Cc>> upAliUserId(@Header("token") String token, @Body Cc c);

    @POST("red/trades")
    Single<Response<TradeSummary>> trades(@Header("token") String token, @Body HashMap<String, Object> params);

    /**
     * Gson fills header and body by field name from the answer's JSON, and a field the answer
     * lacks stays null.
     */
    class Response<T> {
        public Header header;
        public T body;

        public static class Header {
            public int status;
            public String comment;
        }
    }

    /**
     * Keeps the header's status as a field and its comment as the exception message.
     */
    class RemoteException extends Exception {
        public final int status;

        public RemoteException(int status, String comment) {
            super(comment);
            this.status = status;
        }
    }
}
