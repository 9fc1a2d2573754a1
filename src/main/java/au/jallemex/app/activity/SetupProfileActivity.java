package au.jallemex.app.activity;

/**
 * The first-time profile setup screen. DialogWorkingHours, shown over it, reports saved working
 * hours through its OnChangeWorkingHours callback instead of a target fragment.
 */
public class SetupProfileActivity extends BaseActivity {
}
