package it.dratetra.iacademy.lib.CourseFileClasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import it.dratetra.iacademy.AppTestCase;
import it.dratetra.iacademy.lib.Globals;
import org.junit.Test;

/** The sample course as the app reads it. */
public class CourseDataTest extends AppTestCase
{
    @Test
    public void sampleCourseImportsWithEveryModuleKind() throws Exception
    {
        Globals.setCurrentCourseInfo(importCourse("sample"));
        CourseData data = Globals.getCurrentCourseDocument().getCourseData();
        assertNotNull(data);
        assertEquals(6, data.modules.size());
        assertTrue(data.modules.get(0) instanceof CourseUnit);
        assertTrue(data.modules.get(1) instanceof CourseQuiz);
        assertTrue(data.modules.get(2) instanceof CourseAssessment);
        assertTrue(data.modules.get(3) instanceof CourseAssignmentGame);
        assertTrue(data.modules.get(4) instanceof CourseFlashCards);
        assertTrue(data.modules.get(5) instanceof CourseWebContent);
        assertEquals(2, ((CourseUnit) data.modules.get(0)).Slides.size());
        assertEquals(2, data.GetGlossaryItemCount());
        assertEquals(2, data.GetLiteratureItemCount());
        assertTrue(data.HasValidEmailData());
    }
}
