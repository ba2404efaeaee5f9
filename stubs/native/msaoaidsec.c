/* Stands in for the MSA OAID SDK's native library, loaded by System.loadLibrary("msaoaidsec"). */
void msaoaidsec_stub(void) {}
