package b.k.b;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * AndroidX's Fragment under the short name that the tab fragments extend, with the members they
 * use: P builds the view, Q and S run when the fragment and its view are destroyed.
 */
public abstract class m extends Fragment {

    public boolean M;

    public abstract View P(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void Q();

    public abstract void S();

    public final FragmentActivity g() {
        return getActivity();
    }

    public final void v0(Intent intent) {
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return P(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Q();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        S();
    }
}
