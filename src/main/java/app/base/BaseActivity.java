package app.base;

import androidx.fragment.app.FragmentActivity;

/**
 * Base class for all Activities. Currently it's empty.
 */
public class BaseActivity extends FragmentActivity {
}
