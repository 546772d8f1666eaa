// Stand-in for the host platform (no registry serves it): an opened form as its plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    void close();

    void returnDataToParent(Object data);

    void setEnable(Boolean enable, int row, String... fields);

    void updateView(String key);

    IDataModel getModel();

    IPageCache getPageCache();
}
