/*
 * Stand-in for the platform's operation service: save writes the objects to the store; submit,
 * unsubmit, audit and unaudit set the entity's status field (A draft, B submitted, C audited);
 * enable and disable set "enable"; delete removes them, unless rows of another entity reference
 * them (the option "ignorerefentityids" names entities whose references do not count). A project
 * operation class that the entity metadata names for the key adds its validators (objects they fail
 * are left out, their errors fail the result) and is told of the objects first. Any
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
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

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
                objs = validate(plugin, objs, result);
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

    /** Runs the plugin's validators: objects with an error are left out, and their errors fail the result. */
    private static DynamicObject[] validate(AbstractOperationServicePlugIn plugin, DynamicObject[] objs, OperationResult result) {
        AddValidatorsEventArgs args = new AddValidatorsEventArgs();
        plugin.onAddValidators(args);
        List<ExtendedDataEntity> passed = new ArrayList<>();
        Arrays.stream(objs).forEach(obj -> passed.add(new ExtendedDataEntity(obj)));
        List<String> errors = new ArrayList<>();
        for (AbstractValidator validator : args.getValidators()) {
            validator.setDataEntities(passed.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            passed.removeAll(validator.getErrors().keySet());
            errors.addAll(validator.getErrors().values());
        }
        if (!errors.isEmpty()) {
            result.setSuccess(false);
            result.setMessage(String.join("; ", errors));
        }
        return passed.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
    }
}
