/*
 * Executor subtype that declares no methods beyond the inherited execute.
 */
package com.talvetra.framework.rxjava.executor;

import java.util.concurrent.Executor;

public interface ThreadExecutor extends Executor {


}
