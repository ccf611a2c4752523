package app.base;

import org.jetbrains.annotations.Nullable;

public class BasePresenter<V> implements MvpPresenter {

    /**
     * Returns null when no view is attached, so check before using it.
     */
    protected final V getView() {
        return this.view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void attachView(Object view) {
        this.view = (V) view;
    }

    @Nullable
    private V view;
}
