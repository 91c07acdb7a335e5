package listenable

import com.google.common.util.concurrent.ListenableFuture

typealias PendingResult = ListenableFuture<Any?>
