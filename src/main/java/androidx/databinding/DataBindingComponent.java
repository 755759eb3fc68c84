// Stands in for the class the data-binding compiler generates for the app: the app's layouts bind
// no adapters, so the component has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
