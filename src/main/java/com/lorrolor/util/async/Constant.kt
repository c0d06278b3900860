package com.lorrolor.util.async

class Constant {
    /**
     * Status of a particular AsyncTask.
     */
    enum class Status {
        /**
         * An instance moves through these in order, from pending to running to finished.
         */
        PENDING, RUNNING, FINISHED
    }
}
