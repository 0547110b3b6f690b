/*
 * Upload lifecycle: IDLE, then LOADING while uploading, then SUCCESS or ERROR until reset.
 */
package unnamed

enum class UploadState {
    IDLE,
    LOADING,
    SUCCESS,
    ERROR
}
