// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    /** Another open page, found by its page id; null when there is none. */
    IFormView getView(String pageId);

    <T> T getService(Class<T> type);

    void showTipNotification(String message);

    void updateView(String key);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showForm(FormShowParameter parameter);

    void download(String url);

    void showLoading(LocaleString text);

    void hideLoading();
}
