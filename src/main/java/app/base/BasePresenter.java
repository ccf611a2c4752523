/*
 * Holds the attached view in one field; getView returns null before attachView and after
 * detachView, so callers must check it.
 */
package app.base;

import org.jetbrains.annotations.Nullable;

public class BasePresenter<V extends MvpView> implements MvpPresenter<V> {

    protected final V getView() {
        return this.view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void attachView(V view) {
        this.view = view;
    }

    @Nullable
    private V view;
}
