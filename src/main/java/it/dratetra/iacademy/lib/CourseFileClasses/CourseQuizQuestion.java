/*
 * Builds feedback text for a choice question from the comments attached to its answers, using the
 * selection flags and the correctness check inherited from CourseTestQuestion.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

public class CourseQuizQuestion extends CourseTestQuestion {
    public CourseQuizQuestion(XMLPropertyListConfiguration questionConfiguration, String questionId) {
        super(questionConfiguration, questionId);
    }


    public String getComment(){
        StringBuilder sb=new StringBuilder();

         // On a wrong result, two kinds of answer add their comment as a bullet line: correct
         // answers left unselected and wrong answers that were selected. On a right result, only
         // the selected correct answers do. The string is empty when no answer matches.
         if (! isCorrectlyAnswered()) {
            for (CourseQuizAnswer answer:Answers) {
                if (!answer.isSelected() && answer.getIsCorrect()) {
                    sb.append(" · ");
                    sb.append(answer.getComment());
                    sb.append("\n");
                }
                if (answer.isSelected() && ! answer.getIsCorrect()) {
                    sb.append(" · ");
                    sb.append(answer.getComment());
                    sb.append("\n");
                }
            }
        } else {
            for (CourseQuizAnswer answer:Answers) {
                if (answer.isSelected() && answer.getIsCorrect()) {
                    sb.append(" · ");
                    sb.append(answer.getComment());
                    sb.append("\n");
                }
            }
         }
        return sb.toString();
    }
}
