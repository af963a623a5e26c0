/*
 * Turns an environment name into an enum value plus three fixed base URLs. The string constructor
 * accepts only "production" or "sandbox" and sets all four fields together, while the
 * four-argument constructor stores whatever it is given. isSandbox and the getters only read those
 * fields afterwards.
 */
package games.h365.sdk;

/**
 * Settings for H365 SDK
 *
 */
class H365Environment {

    enum Environment {
        SANDBOX,
        PRODUCTION
    }

    public static final String SANDBOX_ENVIRONMENT = "sandbox";
    public static final String PRODUCTION_ENVIRONMENT = "production";

    private Environment env;

    private String domain;

    private String apiDomain;

    private String loginDomain;

    H365Environment(String environment) {
        parseEnvironment(environment);
    }

    private void parseEnvironment(String environment) {
        // Matching is exact and case-sensitive, so "Production" or "sandbox " throws
        // IllegalArgumentException, and a null name throws NullPointerException from the string
        // switch; no half-filled object is ever returned.
        switch (environment) {
            case PRODUCTION_ENVIRONMENT:
                env = Environment.PRODUCTION;
                domain = "https://www.gameportal.example";
                apiDomain = "https://api.gameportal.example/api/v1/";
                loginDomain = "https://login.gameportal.example/login.html";
                break;
            case SANDBOX_ENVIRONMENT:
                env = Environment.SANDBOX;
                domain = "https://swww.gameportal.example";
                apiDomain = "https://sapi.gameportal.example/api/v1/";
                loginDomain = "https://login.gameportal.example/login-sandbox.html";
                break;
            default:
                String message = String.format("Illegal environment parameter: %s", environment);
                throw new IllegalArgumentException(message);
        }
    }

    /**
     * Nothing is checked here, so isSandbox follows the env argument alone, even if the URLs
     * belong to the other environment.
     */
    H365Environment(Environment env, String domain, String apiDomain, String loginDomain) {
        this.env = env;
        this.domain = domain;
        this.apiDomain = apiDomain;
        this.loginDomain = loginDomain;
    }

    boolean isSandbox() {
        return env == Environment.SANDBOX;
    }

    String getF2EDomain() {
        return domain;
    }

    String getApiDomain() {
        return apiDomain;
    }

    String getLoginDomain() {
        return loginDomain;
    }
}
