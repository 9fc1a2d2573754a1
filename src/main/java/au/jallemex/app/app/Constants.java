package au.jallemex.app.app;

public class Constants {
    public static final String DEFAULT_LANGUAGE = "en";
}
