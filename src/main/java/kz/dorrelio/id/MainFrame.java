/*
 * Shows a window listing the smart-card readers reported by the default javax.smartcardio terminal
 * factory, each with a tick box, and writes the names of the ticked readers to a whitelist file
 * through Utils. refreshList rebuilds the table model from scratch at start-up, on the refresh
 * button, when the card-present filter is toggled and after each successful save, so ticks never
 * survive a refresh. Both save handlers share getCheckedReaders, which refuses an empty selection,
 * and any failure is reported in an error dialog.
 */
package kz.dorrelio.id;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.swing.table.DefaultTableModel;

public class MainFrame extends javax.swing.JFrame {
    
    private javax.swing.JCheckBox cardPresentCheckBox;
    private javax.swing.JScrollPane readersScrollPane;
    private javax.swing.JTable readersTable;
    private javax.swing.JButton refreshButton;
    private javax.swing.JButton saveForAllUsersButton;
    private javax.swing.JButton saveForCurrentUserButton;
    
    private DefaultTableModel model;
    
    /**
     * Width in pixels shared by the column split in initComponents and by the fixed horizontal
     * size of the table's scroll pane in the layout.
     */
    private int TABLE_WIDTH = 700;

    /**
     * initComponents must run before refreshList, because refreshList reads the checkbox and fills
     * the model that initComponents creates.
     */
    public MainFrame() {
        initComponents();
        refreshList();
        this.setLocationRelativeTo(null);
    }
                             
    private void initComponents() {
        // Declaring the last column as Boolean makes JTable draw and edit its cells as check
        // boxes, while every other column stays plain text.
        this.model = new DefaultTableModel() {
            
            public Class<?> getColumnClass(int columnIndex) {
                if (columnIndex == getColumnCount() - 1) return Boolean.class;
                return String.class;
            }
            
        };
        this.model.addColumn("Доступные ридеры");
        this.model.addColumn("");
                
        refreshButton = new javax.swing.JButton();
        cardPresentCheckBox = new javax.swing.JCheckBox();
        saveForCurrentUserButton = new javax.swing.JButton();
        saveForAllUsersButton = new javax.swing.JButton();
        readersScrollPane = new javax.swing.JScrollPane();
        
        readersTable = new javax.swing.JTable();
        readersTable.setModel(this.model);
        
        // Must come after setModel, because the helper sizes only the columns already in the
        // column model; 95 and 5 over 700 pixels give the name column 665 and the tick column 35.
        Utils.setJTableColumnsWidth(readersTable, TABLE_WIDTH, 95, 5);

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Card reader list");
        setResizable(false);

        refreshButton.setText("Обновить");
        refreshButton.addActionListener((java.awt.event.ActionEvent evt) -> {
            refreshButtonActionPerformed(evt);
        });

        cardPresentCheckBox.setText("Отображать только со вставленными картами");
        cardPresentCheckBox.addActionListener((java.awt.event.ActionEvent evt) -> {
            cardPresentCheckBoxActionPerformed(evt);
        });

        saveForCurrentUserButton.setText("Сохранить для текущего пользователя");
        saveForCurrentUserButton.addActionListener((java.awt.event.ActionEvent evt) -> {
            saveForCurrentUserButtonActionPerformed(evt);
        });
        
        saveForAllUsersButton.setText("Сохранить для всех пользователей");
        // The all-users button is enabled only if the directory of the shared whitelist is
        // writable when the window is built, and this is not checked again later.
        saveForAllUsersButton.setEnabled(Utils.checkIfWriteIsAllowed());
        saveForAllUsersButton.addActionListener((java.awt.event.ActionEvent evt) -> {
            saveForAllUsersButtonActionPerformed(evt);
        });

        readersScrollPane.setViewportView(readersTable);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(refreshButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cardPresentCheckBox)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(saveForAllUsersButton, javax.swing.GroupLayout.DEFAULT_SIZE, 
                                    javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(saveForCurrentUserButton, javax.swing.GroupLayout.DEFAULT_SIZE, 
                                    javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)        
                        )
                    )
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, 
                            layout.createSequentialGroup()
                                .addGap(0, 0, Short.MAX_VALUE)
                                .addComponent(readersScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, TABLE_WIDTH, 
                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                    )
                )
                .addContainerGap()
            )
        );        
        // The table keeps a fixed height of 253 pixels, and because resizing is disabled, pack
        // sets the window size once.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addGap(6, 6, 6)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(readersScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 253, 
                            javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGap(20, 20, 20)

                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(saveForCurrentUserButton, javax.swing.GroupLayout.DEFAULT_SIZE, 
                                javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(cardPresentCheckBox)
                        .addComponent(refreshButton)
                    )

                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)                   
                    .addComponent(saveForAllUsersButton)

                    .addGap(9, 9, 9)
                )
        );

        pack();
    }                                              

    private void refreshButtonActionPerformed(java.awt.event.ActionEvent evt) {                                              
        refreshList();
    }                                             

    /**
     * The filter takes effect immediately because toggling it reloads the list with the new
     * terminal state.
     */
    private void cardPresentCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {                                                    
        refreshList();
    }                                                   

    private void saveForCurrentUserButtonActionPerformed(java.awt.event.ActionEvent evt) {                                           
        try {
            // Throws before anything is written if no reader is ticked, and that exception's
            // message becomes the error dialog text, as does any write failure from saveToFile.
            List<String> checkedReaders = getCheckedReaders();
            Utils.saveToFile(Utils.SaveType.CURRENT_USER, checkedReaders);
            
            javax.swing.JOptionPane.showMessageDialog(this, "Сохранение прошло успешно", 
                        "Информация", javax.swing.JOptionPane.INFORMATION_MESSAGE);
            
            // Refreshing after a save reloads the readers and resets every tick to false.
            refreshList();
        } catch (Exception e) {
            javax.swing.JOptionPane.showMessageDialog(this, e.getMessage(), 
                        "Ошибка", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }                                     
    
    /**
     * Same flow as the current-user save, but it targets the all-users whitelist and is reachable
     * only if the button was enabled at start-up.
     */
    private void saveForAllUsersButtonActionPerformed(java.awt.event.ActionEvent event){
        try {
            List<String> checkedReaders = getCheckedReaders();
            Utils.saveToFile(Utils.SaveType.ALL_USERS, checkedReaders);
            
            javax.swing.JOptionPane.showMessageDialog(this, "Сохранение прошло успешно", 
                        "Информация", javax.swing.JOptionPane.INFORMATION_MESSAGE);
            
            refreshList();
        } catch (Exception e) {
            javax.swing.JOptionPane.showMessageDialog(this, e.getMessage(), 
                        "Ошибка", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }
    
    private List<String> getCheckedReaders() throws Exception{
        List<String> checkedReaders = new ArrayList<>();
            // Reads the values through the table view; each tick value is turned into text and
            // parsed, so a row counts as selected only when that text is "true", in any letter
            // case.
            for (int i = 0; i < readersTable.getRowCount(); i++) {
                Boolean checked = Boolean.valueOf(
                        readersTable.getValueAt(i, readersTable.getModel().getColumnCount() - 1).toString());
                // Column 0 holds the terminal name exactly as CardTerminal.getName reported it,
                // and that name is what gets saved.
                if (checked) checkedReaders.add(readersTable.getValueAt(i, 0).toString());
            }
            if (checkedReaders.isEmpty()) throw new Exception("Нужно выбрать минимум 1 карт-ридер из списка");
            return checkedReaders;
    }
    
    public void refreshList() {
        try {
            // With the box ticked, only terminals that currently hold a card are listed; otherwise
            // all attached terminals are listed.
            CardTerminals.State state = CardTerminals.State.ALL;
            if (this.cardPresentCheckBox.isSelected()) state = CardTerminals.State.CARD_PRESENT;
            CardTerminals cts = TerminalFactory.getDefault().terminals();
            List<CardTerminal> list = cts.list(state);
            // Rows are cleared only after the terminal list has been fetched, so if listing
            // throws, the previous rows stay on screen behind the error dialog.
            this.model.setRowCount(0);
            for (CardTerminal ct : list) {
                // Every reader starts unticked.
                this.model.addRow(new Object[]{ct.getName(), false});
            }    
            this.readersTable.updateUI();
        } catch (Exception ex) {
            javax.swing.JOptionPane.showMessageDialog(this, 
                    "Карт-ридеры не найдены: " + ex.getMessage(), "Ошибка", javax.swing.JOptionPane.ERROR_MESSAGE);
        } 
        
    }
    
    public static void main(String args[]) {
        try {
            // Picks Nimbus when it is installed and otherwise keeps the default look and feel; a
            // failure to apply it is only logged, and start-up continues.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException | 
                IllegalAccessException | javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(MainFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        
        // The frame is built and shown on the event dispatch thread, as Swing requires.
        java.awt.EventQueue.invokeLater(() -> {
            new MainFrame().setVisible(true);
        });
    }
    
}
