package android.databinding;

/**
 * Supplies binding adapters to the bindings. The app declares none, so it has no members.
 */
public interface DataBindingComponent {
}
