package android.databinding;

/**
 * What the data-binding compiler generates for the binding adapters that need an instance: the
 * app has none, so it is empty.
 */
public interface DataBindingComponent {
}
