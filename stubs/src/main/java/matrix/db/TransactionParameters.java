// Stand-in for the database client API (matrix.db): parameters of a transaction started on a Context.
package matrix.db;

import matrix.util.MatrixException;

/**
 * Builds and starts a transaction. The stand-in runs no triggers and keeps no history, so those two
 * settings are accepted and have no effect.
 */
public final class TransactionParameters {

    private boolean update;

    private TransactionParameters() {
    }

    public static TransactionParameters getParams() {
        return new TransactionParameters();
    }

    public TransactionParameters setTriggerOff(boolean triggerOff) {
        return this;
    }

    public TransactionParameters setHistoryOff(boolean historyOff) {
        return this;
    }

    public TransactionParameters setUpdate(boolean update) {
        this.update = update;
        return this;
    }

    /** Starts the transaction on the context; closing the result commits it. */
    public SelfClosingTransaction start(Context context) throws MatrixException {
        context.start(this.update);
        return new SelfClosingTransaction(context);
    }

    /** A started transaction that commits when closed. */
    public static final class SelfClosingTransaction implements AutoCloseable {

        private final Context context;

        private SelfClosingTransaction(Context context) {
            this.context = context;
        }

        @Override
        public void close() throws MatrixException {
            this.context.commitWithCheck();
        }
    }
}
