package ai.peldaria.shenai_sdk;

public final class R {
    private R() {
    }
}
