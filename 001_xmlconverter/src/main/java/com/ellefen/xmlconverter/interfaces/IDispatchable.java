package com.ellefen.xmlconverter.interfaces;

/**
 * Runs the stacked IRunnable objects either one at a time through next() or all at once.
 */
public interface IDispatchable {
        /**
         * Launch the object (run all launches objects (IRunnable) on the stack)
         * @throws Exception
         */
        public void runToEnd() throws Exception;
        /**
         * Run the next IRunnable object on the stack
         * @throws Exception
         */
        public boolean next() throws Exception;
}
