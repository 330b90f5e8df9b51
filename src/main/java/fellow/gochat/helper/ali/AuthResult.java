package fellow.gochat.helper.ali;

import java.util.Map;

/**
 * The answer of AuthTask.authV2: resultStatus ("9000" is authorised), memo, and result, an
 * '&'-joined list of key=value pairs (user_id, alipay_open_id, auth_code, ...). With
 * removeBrackets, quotes and braces around a value are dropped.
 */
public class AuthResult {
    private String resultStatus;
    private String result;
    private String memo;
    private String userId;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
        if (result == null) {
            return;
        }
        for (String pair : result.split("&")) {
            if (pair.startsWith("user_id=")) {
                userId = pair.substring("user_id=".length());
                if (removeBrackets) {
                    userId = userId.replaceAll("^[\"{]+|[\"}]+$", "");
                }
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
