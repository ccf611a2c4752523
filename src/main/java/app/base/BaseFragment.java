package app.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The presenter attaches in onViewCreated but detaches only in onDestroy, so it stays attached
 * between onDestroyView and any later onViewCreated.
 */
public abstract class BaseFragment<V extends MvpView, T extends MvpPresenter<? super V>> extends DialogFragment implements MvpView {

    protected abstract T getPresenter();


    public abstract void releaseViews();


    @NotNull
    @Override
    public Context getContext() {
        // getActivity() returns null while the fragment is not attached to an activity.
        Context context = getActivity();
        return context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.getPresenter().detachView();
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.getPresenter().attachView((V) this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after the framework has torn down the view.
        this.releaseViews();
    }
}
