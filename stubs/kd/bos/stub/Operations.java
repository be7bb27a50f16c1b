/*
 * Stand-in for the platform's operation service: save writes the objects to the store; submit,
 * unsubmit, audit and unaudit set the entity's status field (A draft, B submitted, C audited);
 * enable and disable set "enable"; delete removes them, unless rows of another entity reference
 * them (the option "ignorerefentityids" names entities whose references do not count). A project
 * operation class that the entity metadata names for the key is told of the objects first. Any
 * other key succeeds and changes nothing.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public final class Operations {

    private static final Map<String, String> STATUS = Map.of("submit", "B", "unsubmit", "A", "audit", "C", "unaudit", "A");

    private Operations() {
    }

    public static OperationResult execute(String entity, String key, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject meta = EntityMeta.of(entity);
        JSONObject ops = meta.getJSONObject("operations");
        if (ops != null && ops.getString(key) != null) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(ops.getString(key))
                        .getDeclaredConstructor().newInstance();
                plugin.init(option);
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(objs));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        String statusField = meta.getString("status");
        List<String> refused = new ArrayList<>();
        for (DynamicObject obj : objs) {
            if (STATUS.containsKey(key) && statusField != null) {
                obj.set(statusField, STATUS.get(key));
            }
            if ("enable".equals(key) || "disable".equals(key)) {
                obj.set("enable", "enable".equals(key) ? "1" : "0");
            }
            if ("delete".equals(key)) {
                String referrer = DataStore.referrer(entity, obj.getPkValue(),
                        Arrays.asList(option.getVariableValue("ignorerefentityids", "").split(",")));
                if (referrer != null) {
                    refused.add(obj.getPkValue() + " is referenced by " + referrer);
                    continue;
                }
                DataStore.delete(entity, obj.getPkValue());
            } else if ("save".equals(key) || STATUS.containsKey(key) || "enable".equals(key) || "disable".equals(key)) {
                DataStore.save(obj);
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        if (!refused.isEmpty()) {
            result.setSuccess(false);
            result.setMessage(String.join("; ", refused));
        }
        return result;
    }
}
