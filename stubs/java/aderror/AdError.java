// Stand-in for the mediation ad SDK: no ad service behind it; like an offline device, every load
// fails with "no fill", nothing is ever ready and no reward is ever granted.
package aderror;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int errorCode() {
        return code;
    }

    public String errorMessage() {
        return message;
    }
}
