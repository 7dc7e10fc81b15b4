/*
 * Builds a printable visit report (via the AbstractDocument base) with the patient's data, an
 * image of the tooth diagram, a legend of the tooth states in use and the visit description. The
 * constructor fills the inherited header fields and then reloads the appointment by its ID to find
 * the visiting doctor's name, specialization and nrpwz. writeContent runs the steps in a fixed
 * order: patient data, a personal-data block, the diagram image, then the legend. The diagram is
 * painted straight from the live Swing panel into an ARGB image, with double buffering off and a
 * white background set for the length of that paint.
 */
package caltaren.zabus.printing.doc;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;

import caltaren.zabus.dao.Appointment;
import caltaren.zabus.dao.AppointmentController;
import caltaren.zabus.dao.Patient;
import caltaren.zabus.dao.User;
import caltaren.zabus.dao.UserController;
import caltaren.zabus.printing.AbstractDocument;
import caltaren.zabus.printing.ElementAlignment;
import caltaren.zabus.printing.FontStyle;
import caltaren.zabus.view.ToothPanel;
import caltaren.zabus.view.teeth.ToothType;
import caltaren.zabus.view.teeth.UsedToothStates;
import caltaren.zabus.view.teeth.state.State;
import caltaren.zabus.view.teeth.state.ToothStatesControler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class VisitPrintDocument extends AbstractDocument {
	
	private ResourceBundle resourceBundle;
	private final int MAIN_HEADER_FONT_INC = 6;
	private JPanel toothPanel;
	private Patient patient;
	private Appointment appointment;
	private UsedToothStates toothStates;
	private User doctor;
	private String createDate;
			
	/**
	 * Any exception while reloading the appointment or its doctor is printed and swallowed, so the
	 * document is still built, with the visit-doctor header fields left as empty strings.
	 */
	public VisitPrintDocument(JPanel pToothPanel, Patient patient, Appointment appointment, 
                              UsedToothStates toothStates,  User doctor, Locale pLocale, String createDate) {
		super(pLocale);
		this.doctor = doctor;
		this.patient = patient;
		this.toothPanel = pToothPanel;
		this.addPageNumbers = true;
		this.appointment = appointment;
		this.toothStates = toothStates;
		this.createDate = createDate;

		this.resourceBundle = ResourceBundle.getBundle("incomtech/zabus/printing/i18n/ToothDiagramText", pLocale);
		this.addHeader = true;
		this.headerDoctor = doctor;
		
		// The title uses the date of the appointment object passed in, formatted with the
		// inherited dateFormat, before that appointment is replaced by the reloaded record.
		headerTitle = "WIZYTA: " + dateFormat.format(this.appointment.getDate());
		headerPatient = patient;
		// Empty defaults keep these header fields non-null when no doctor is assigned or the
		// lookup fails.
		headerDoctorVisit = "";
		headerDoctorVisitSpec = "";
		headerDoctorVisitNr = "";
		
		try {
			if(this.appointment != null){
				// The reloaded record replaces the field, so printLegend later reads the
				// description from the stored appointment rather than from the caller's copy.
				this.appointment = AppointmentController.getInstance().findAppointmentByID(this.appointment.getID());
				
				// Only an ID above zero counts as an assigned doctor; for zero or a negative ID
				// the header fields keep their empty defaults.
				if(this.appointment.getIdDoctor() > 0){
					User u = UserController.getInstance().findUserByID(this.appointment.getIdDoctor());
					if(u != null){
						headerDoctorVisit = u.getFirstName() + " " + u.getLastName();
						// A null specialization or nrpwz becomes an empty string, so the header
						// never prints "null".
						headerDoctorVisitSpec = u.getSpecialization() == null ? "" : u.getSpecialization();
						headerDoctorVisitNr = u.getNrpwz() == null ? "" : u.getNrpwz();
					}
				}				
			}		
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	protected void writeContent() throws DocumentException {
		
		this.addSpacingBefore(10);
		
		printMainPatientData(this.patient, this.resourceBundle, this.createDate);
		this.addSpacingBefore(5.f);
		this.addSpacingBefore(7.f);
		
		// An empty label and an empty value with false are passed, so only the block's fixed
		// layout is written.
		printPersonalData("", "", false);
		printDiagramImage();

		this.addSpacingBefore(20.f);
		printLegend();
	}	

	private void printVisitData() throws DocumentException {		
		this.printPersonalData(
                this.resourceBundle.getString("visit"), 
                this.dateFormat.format(this.appointment.getDate()), 
                false);
	}
	
	/**
	 * Returns the component's previous double-buffer flag so restoreDoubleBuffering can put it
	 * back; for a component that is not a JComponent it returns false, and the restore then does
	 * nothing.
	 */
	private boolean disableDoubleBuffering(Component c) {
		if(!(c instanceof JComponent)) {
			return (false);
		}
		JComponent jc = (JComponent) c;
		boolean wasBuffered = jc.isDoubleBuffered();
		jc.setDoubleBuffered(false);	
		return wasBuffered;
	}
	
	private void restoreDoubleBuffering(Component pComponent, boolean pWasBuffered) {
		if(pComponent instanceof JComponent) {
			((JComponent)pComponent).setDoubleBuffered(pWasBuffered);
		}
	}

	private void printDiagramImage() throws DocumentException {
		boolean isBuff = disableDoubleBuffering(this.toothPanel);
			
		// The image takes the panel's current size; a panel that has not been laid out yet (width
		// or height 0) makes the BufferedImage constructor throw IllegalArgumentException.
		BufferedImage image = new BufferedImage(this.toothPanel.getWidth(), this.toothPanel.getHeight(), BufferedImage.TYPE_INT_ARGB);
		
		// The panel's background is set to white only for this paint and reset to null afterwards,
		// so the on-screen panel keeps its own background.
		Graphics tempg = image.getGraphics();
		
		((ToothPanel)this.toothPanel).setBackColor(Color.WHITE);
		this.toothPanel.paint(tempg);
		// The graphics context is disposed before the panel's state is restored, and it is not
		// used again.
		tempg.dispose();
		
		((ToothPanel)this.toothPanel).setBackColor(null);
		
		restoreDoubleBuffering(this.toothPanel, isBuff);
		
		this.addImage(image, ElementAlignment.CENTER);	
	}
	
	/**
	 * Writes one paragraph per non-empty group (regions, crowns, prostheses, edges, general tooth
	 * types). Each paragraph starts with a localized label, followed by a colored square and the
	 * lowercase name of each state. The visit description follows if there is one.
	 */
	private void printLegend() throws DocumentException {
		this.addParagraph(this.resourceBundle.getString("legend"), getFont(0f, FontStyle.NORMAL));
		this.addSpacingBefore(5.f);
		
		ToothStatesControler thsCtrl = ToothStatesControler.getInstance();
		
		Paragraph p;
        State state;

		/** Areas */
		if(!this.toothStates.regionStateSet.isEmpty()){
			this.addSpacingBefore(5.f);
			p = new Paragraph();			
			
			p.add(new Chunk(this.resourceBundle.getString("regions") + " ", getFont(0f)));
			
			for(int regionId: this.toothStates.regionStateSet){
				// After the label chunk the paragraph holds one element, so the first entry gets
				// no separator; every later entry is preceded by ", ", e.g. label, icon A, ", ",
				// icon B.
				if (p.size() > 1) 
                    p.add(new Chunk(", ", getFont(-2f)));
				
				state = thsCtrl.getAreaStateById(regionId);			
				// The icon size is the default font size minus 4 (for example 10 becomes 6);
				// region names alone get a trailing space.
				p.addAll(this.getRectangleIcon((int)this.getDefaultFontSize() - 4, state.getColor(), state.getName().toLowerCase() + " ", this.getFont(-2f)).getChunks());
			}		

			this.addParagraph(p);
		}
			
		/** Crowns */
		if(!this.toothStates.crownStateSet.isEmpty()){
			this.addSpacingBefore(5.f);
			p = new Paragraph();
			
			p.add(new Chunk(this.resourceBundle.getString("crown") + " ", getFont(0f)));
			
			for(int crownId: this.toothStates.crownStateSet){				
				if (p.size() > 1) 
                    p.add(new Chunk(", ", getFont(-2f)));
				
				state = thsCtrl.getCrownStateById(crownId);			
				p.addAll(this.getRectangleIcon((int)this.getDefaultFontSize() - 4, state.getColor(), state.getName().toLowerCase(), this.getFont(-2f)).getChunks());
			}
			
			this.addParagraph(p);
		}
			
		/** Plates */
		if(!this.toothStates.plateStateSet.isEmpty()){
			this.addSpacingBefore(5.f);
			p = new Paragraph();
				
			p.add(new Chunk(this.resourceBundle.getString("prosthesis") + " ", getFont(0f)));
			
			for(int plateId : this.toothStates.plateStateSet){
				if (p.size() > 1) 
                    p.add(new Chunk(", ", getFont(-2f)));
				
				state = thsCtrl.getPlateStateById(plateId);			
				p.addAll(this.getRectangleIcon((int)this.getDefaultFontSize() - 4, state.getColor(), state.getName().toLowerCase(), this.getFont(-2f)).getChunks());
			}

			this.addParagraph(p);
		}
			

		if(!this.toothStates.edgesStateSet.isEmpty()){
			this.addSpacingBefore(5.f);
			p = new Paragraph();
				
			p.add(new Chunk(this.resourceBundle.getString("edges") + " ", getFont(0f)));
			
			for(int edgeId : this.toothStates.edgesStateSet){
				if (p.size() > 1) 
                    p.add(new Chunk(", ", getFont(-2f)));
				
				state = thsCtrl.getEdgeStateById(edgeId);			
				p.addAll(this.getRectangleIcon((int)this.getDefaultFontSize() - 4, state.getColor(), state.getName().toLowerCase(), this.getFont(-2f)).getChunks());
			}

			this.addParagraph(p);
		}

		if(!this.toothStates.toothTypes.isEmpty()){
			this.addSpacingBefore(5.f);
			p = new Paragraph();
				
			p.add(new Chunk(this.resourceBundle.getString("generalTypes") + " ", getFont(0f)));
			
			for(ToothType tt : this.toothStates.toothTypes){
				if (p.size() > 1) 
                    p.add(new Chunk(", ", getFont(-2f)));
								
				// Tooth types carry their own color and use toString as the printed name, so no
				// controller lookup is needed here.
				p.addAll(this.getRectangleIcon((int)this.getDefaultFontSize() - 4, tt.getColor(), tt.toString().toLowerCase(), this.getFont(-2f)).getChunks());
			} 

			this.addParagraph(p);
		}
		
		// The description is printed only when it is neither null nor empty, under the localized
		// "historia" heading.
		if(this.appointment.getDescription() != null && !this.appointment.getDescription().isEmpty()){
			this.addSpacingBefore(20.f);
				
			this.addParagraph(this.resourceBundle.getString("historia"), getFont(0f, FontStyle.NORMAL));
			this.addSpacingBefore(5.f);
			this.addParagraph(this.appointment.getDescription(), getFont(0f, FontStyle.NORMAL));
		}		
	}	
}
