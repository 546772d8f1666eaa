/*
 * Static helpers for the mobile org and user pickers. They turn a caller's custom filter parameter
 * into a single QFilter and choose which org field is shown as its name. The three-argument
 * getOrgDisplayName chains the other two methods.
 */
package kd.bos.entity.mobilelist;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 移动端组织、人员F7插件的公共方法
 */
public class MobileListPluginUtils {
    
    private static final String ORG_NAME_DISPLAY_PRO = "orgNameDisplayPro";
    
    private static final String NAME = "name";
    
    /**
     * 解析调用方传入的自定义过滤条件：序列化的QFilter，或其列表（以AND组合）；为空时返回null
     */
    public static QFilter analysisCustomParam(Object param) {
        if (StringUtils.isBlank(param)) {
            return null;
        }
        // A value that is not a list is treated as one serialized filter string.
        if (!(param instanceof List)) {
            return QFilter.fromSerializedString(param.toString());
        }
        QFilter result = null;
        for (Object filterParam : (List<?>)param) {
            // Blank entries are skipped, so a list with only blanks leaves result null.
            if (StringUtils.isBlank(filterParam)) {
                continue;
            }
            QFilter filter = QFilter.fromSerializedString(filterParam.toString());
            // The first filter starts the chain and each later one is ANDed on, so entries a, b
            // and c give a.and(b).and(c).
            result = result == null ? filter : result.and(filter);
        }
        return result;
    }
    
    /**
     * 组织名称显示方式：name、simplename、fullname或subfullname，未传入时为name
     */
    public static String getOrgNameDisplayPro(IFormView view, String entityNumber) {
        // The value is read from the form's show parameter, so whoever opened the form decides
        // which field is used.
        Object displayPro = view.getFormShowParameter().getCustomParam(ORG_NAME_DISPLAY_PRO);
        return StringUtils.isBlank(displayPro) ? NAME : displayPro.toString();
    }
    
    /**
     * 组织按显示方式的名称，该属性为空或不存在时取name
     */
    public static String getOrgDisplayName(String displayPro, DynamicObject org) {
        // For example, if displayPro is simplename and that value is blank, the org's name is
        // returned instead.
        String displayName = org.getString(displayPro);
        return StringUtils.isBlank(displayName) ? org.getString(NAME) : displayName;
    }
    
    public static String getOrgDisplayName(IFormView view, String entityNumber, DynamicObject org) {
        return getOrgDisplayName(getOrgNameDisplayPro(view, entityNumber), org);
    }
}
