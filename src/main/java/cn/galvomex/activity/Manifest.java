/*
 * Holds one permission name string as a constant in a nested permission class.
 */
package cn.galvomex.activity;

/** Manifest 嵌套类用于存放应用清单文件中的元素属性 */
public final class Manifest {

    /** permission 类定义权限属性。 */
    public static final class permission {

        public static final String activity = "getui.permission.GetuiService.cn.galvomex.activity";
    }
}
