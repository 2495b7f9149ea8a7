/*
 * Turns an application-level result code into an exception. Codes 1016, 400100 and 1017 throw
 * HttpLoginException, and 1217 throws AppUpdateException. Any other code except 200 and 0 throws
 * HttpBaseException, and 200 and 0 return normally. In every thrown case the message is passed
 * both as the exception message and as the raw result text.
 */
package com.talvetra.mdp.netlib.exception;

// 统一应用层api 错误码预处理
public class ApiErrorCodePreprocessor {
    public static void process(int errorCode, String errorMsg) throws HttpBaseException {
        if (errorCode == 1016) {
            throw new HttpLoginException(errorMsg, errorCode, errorMsg);
        } else if (errorCode == 400100) {
            throw new HttpLoginException(errorMsg, errorCode, errorMsg);
        } else if (errorCode == 1017) {
            throw new HttpLoginException(errorMsg, errorCode, errorMsg);
        } else if (errorCode == 1217) {
            throw new AppUpdateException(errorMsg, errorCode, errorMsg);
        } else if (errorCode == 100102 || errorCode == 100602 || errorCode == 100603) {
            throw new HttpBaseException(errorMsg, errorCode, errorMsg);
        } else {
            if (errorCode != 200 && errorCode != 0) {
                throw new HttpBaseException(errorMsg, errorCode, errorMsg);
            }
        }
    }
}
