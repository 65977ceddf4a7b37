/*
 * An empty ViewModel with no state or methods of its own.
 */
package bd.gov.a2i.barta.viewModel

import androidx.lifecycle.ViewModel

class QuestionViewModel : ViewModel()
