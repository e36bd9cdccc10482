// Stand-in for the support library's FragmentManager: wraps the framework's one.
package android.support.v4.app;

public class FragmentManager {
    final android.app.FragmentManager fragmentManager;

    FragmentManager(android.app.FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
}
