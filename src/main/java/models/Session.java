package models;

/**
 * Holds one user session: its id, the owning user's id, access and refresh tokens, the expiry,
 * creation and update times as unparsed strings, and an hmac string. The shown code only reads
 * these fields through getters; nothing in it assigns them.
 */
public class Session
{
    private long id;
    private long user_id;
    private String token_access, token_refresh;
    private String expires_at;
    private String created_at, updated_at;
    private String intercom_hmac;

    public long getId() {
        return id;
    }

    public long getUserId() {
        return user_id;
    }

    public String getAccessToken() {
        return token_access;
    }

    public String getRefreshToken() {
        return token_refresh;
    }

    public String getExpires_at() {
        return expires_at;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public String getIntercomHmac() {
        return intercom_hmac;
    }
}
