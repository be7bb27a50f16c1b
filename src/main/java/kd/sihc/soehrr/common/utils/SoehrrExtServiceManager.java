/*
 * Loads soehrr-ext-service.properties once, when the class is initialized, and looks up extension
 * class names in it. Spread callback implementations are found by method name, and custom message
 * services by template name, the latter created by reflection. If the file is absent, the
 * properties stay empty and every lookup reports nothing registered.
 */
package kd.sihc.soehrr.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.sihc.soebs.business.service.message.ICustomMessageService;

/**
 * @description 扩展服务管理：报表控件回调的扩展实现登记在 soehrr-ext-service.properties（spread.callback.回调方法名=实现类）
 */
public class SoehrrExtServiceManager {

    private static final Log LOG = LogFactory.getLog(SoehrrExtServiceManager.class);

    private static final String CONFIG = "soehrr-ext-service.properties";

    private static final Properties EXT_SERVICES = new Properties();

    static {
        try (InputStream in = SoehrrExtServiceManager.class.getClassLoader().getResourceAsStream(CONFIG)) {
            if (in != null) {
                EXT_SERVICES.load(in);
            }
        } catch (IOException e) {
            // A read error is only logged; the class still loads, with whatever entries were read
            // before the failure.
            LOG.error("SoehrrExtServiceManager load " + CONFIG + " error", e);
        }
    }

    /**
     * 回调方法登记的扩展实现类，未登记时为空串
     */
    public static String getSpreadExtCallbackMethod(String methodName) {
        return EXT_SERVICES.getProperty("spread.callback." + methodName, "");
    }

    /**
     * Reflection failures, such as an unknown class or no usable no-argument constructor, become
     * IllegalStateException. An instance of the wrong type fails in type.cast with
     * ClassCastException instead.
     */
    public static <T> T newInstance(String className, Class<T> type) {
        try {
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("SoehrrExtServiceManager newInstance " + className, e);
        }
    }

    /**
     * 消息模板登记的扩展变量服务（msg.custom.模板名称=实现类），未登记时为null
     */
    public static ICustomMessageService getCustomMessageService(String templateName) {
        String className = EXT_SERVICES.getProperty("msg.custom." + templateName, "");
        // A new instance is created on every call; nothing is cached.
        return className.isEmpty() ? null : newInstance(className, ICustomMessageService.class);
    }
}
