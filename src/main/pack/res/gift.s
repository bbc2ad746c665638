addItemCount 伤药 3
addItem 木剑
addExperience 20
learnSkill 0
showMessage 得到伤药三份、木剑一把,学会了月光刃。
