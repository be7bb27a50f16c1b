/* Stand-in for the platform's operation result: success, the ids it succeeded on and its message. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The stand-in view logs an operation's outcome before the plugins hear of it: there is no message left to hold back. */
    public void setShowMessage(boolean showMessage) {
    }

    /** The failure's message as the operation's errors (none when it succeeded). */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> infos = new ArrayList<>();
        if (!success && message != null) {
            infos.add(new OperateInfo(message));
        }
        return infos;
    }

    /** Replaces the errors (the first one's message is kept). */
    public void setAllErrorInfo(List<IOperateInfo> infos) {
        message = infos.isEmpty() ? null : infos.get(0).getMessage();
    }

    /** Replaces the validators' results: without errors the failure's message is gone. */
    public void setValidateResult(ValidateResultCollection results) {
        if (results.getValidateErrors().isEmpty()) {
            message = null;
        }
    }

    /** The failure's message as one validator's result. */
    public ValidateResultCollection getValidateResult() {
        ValidateResultCollection results = new ValidateResultCollection();
        if (!getAllErrorOrValidateInfo().isEmpty()) {
            ValidateResult result = new ValidateResult();
            result.getAllErrorInfo().add(new OperateInfo(message));
            results.getValidateErrors().add(result);
        }
        return results;
    }
}
