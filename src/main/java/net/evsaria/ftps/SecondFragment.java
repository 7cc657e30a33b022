/*
 * Fragment whose view the super constructor inflates from fragment_second.
 */
package net.evsaria.ftps;

import androidx.fragment.app.Fragment;

public class SecondFragment extends Fragment {
    public SecondFragment() {
        super(R.layout.fragment_second);
    }
}
